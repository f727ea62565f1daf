/*
 * Spreads calls across several lines behind one CallPlacer. acquire reserves a line under a lock,
 * that line's placer runs the call, and the finally block returns the permit whatever the outcome.
 * Phase details and the result note name the line only when there is more than one line.
 */
package com.mp.nexusautodialer.domain

import kotlinx.coroutines.delay

/**
 * Envuelve N [CallPlacer] (uno por línea) en UN [CallPlacer] que decide por llamada a qué
 * línea va.
 *
 * Modo de reparto — ROUND ROBIN EQUITATIVO POR PESO:
 *  - Se mantiene un contador de llamadas iniciadas por línea; cada llamada elige la línea libre
 *    con MENOR medida normalizada `(started + 1)/weight`.
 *  - Empate: gana la de menor índice (el orden es estable).
 *  - Sin enfriamiento: una línea recién terminada vuelve a elegirse de inmediato.
 *
 * Concurrencia por línea: cada línea tiene sus propios permisos, así que el router puede
 * despachar llamadas en paralelo por varias líneas. La elección de la línea y el incremento
 * del contador se hacen dentro de un solo bloqueo.
 */
class LineRouter(
    private val lines: List<RouteLine>,
    private val poll: suspend () -> Unit = { delay(50) },
) : CallPlacer {

    /** Capacidad total de canales de todas las líneas. */
    val totalCapacity: Int get() = lines.sumOf { it.capacity }

    // Forwards to the full form with a sink that drops every phase.
    override suspend fun place(contact: Contact, config: DialerConfig) =
        place(contact, config, PhaseSink { _, _ -> })

    override suspend fun place(contact: Contact, config: DialerConfig, phases: PhaseSink): CallResult {
        val line = acquire()
        try {
            // Multilínea: anteponer la línea que llevó la llamada a cada fase.
            val prefix = { detail: String ->
                if (lines.size > 1) "[${Lines.title(line.id)}] $detail".trim() else detail
            }
            val r = line.placer.place(contact, config, PhaseSink { phase, detail ->
                phases.phase(phase, prefix(detail))
            })
            // Anotar por cuál línea se hizo cuando hay varias.
            return if (lines.size > 1) r.copy(note = "linea ${Lines.title(line.id)}${if (r.note.isNotEmpty()) "; " else ""}${r.note}") else r
        } finally {
            line.permits.release() // esta línea queda libre para la siguiente llamada
        }
    }

    /**
     * Elige la mejor línea libre (menor (started + 1)/weight; empate → índice menor) y la toma.
     * Si todas están ocupadas, espera con [poll] y vuelve a elegir la mejor libre en ese momento.
     */
    private suspend fun acquire(): RouteLine {
        while (true) {
            // Choosing a line and bumping its counter happen atomically, so concurrent calls never
            // count against a stale started value.
            synchronized(this) {
                // Example: weight 2 with 3 started scores 4/2 = 2.0, and weight 1 with none
                // started scores 1.0, so the latter is tried first. Weights below 1 count as 1.
                val best = lines.sortedBy { (it.started + 1).toDouble() / it.weight.coerceAtLeast(1) }
                    .firstOrNull { it.permits.tryAcquire() }
                if (best != null) {
                    best.started++
                    return best
                }
            }
            // Waits outside the lock, so other callers can still choose lines meanwhile.
            poll()
        }
    }
}
