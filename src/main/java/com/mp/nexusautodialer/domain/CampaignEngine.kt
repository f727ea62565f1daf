/*
 * Runs an automatic calling campaign: one loop takes contacts from a retry-aware queue, starts up
 * to maxParallel placer calls as child coroutines, and collects their results from an unbounded
 * channel. Each result is written to the sink, reported back to the queue for possible retry, and
 * sets the earliest start time for the next call. The active count, next start time and abort flag
 * are changed only by the loop and completeCall, so child calls reach that state only through the
 * channel. When no call can start, the loop sleeps until the window opens, the pause ends or the
 * next retry is due.
 */
package com.mp.nexusautodialer.domain

import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * Motore della campagna automatica. Placer e sink sono iniettati.
 *
 * Esegue fino a [DialerConfig.maxParallel] chiamate in parallelo, solo dentro la finestra
 * consentita. Fra l'esito di una chiamata e l'avvio della successiva si applica la pausa
 * configurata; i risultati delle chiamate arrivano al loop su un canale.
 */
class CampaignEngine(
    private val placer: CallPlacer,
    private val sink: OutcomeSink,
    private val clock: () -> Long,
    private val sleep: suspend (Long) -> Unit,
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val simLabel: String = "",
    private val onProgress: (Progress) -> Unit = {},
    /** Ritorna un messaggio di abort se la campagna va fermata. */
    private val abortOn: (CallResult) -> String? = { null },
    private val onPhase: (String, CallPhase, String) -> Unit = { _, _, _ -> },
) {
    /** Una telefonata terminata, consegnata al loop. */
    private class Done(val item: QueueItem, val result: CallResult)

    // Returns when the queue is finished and no call is active, or after an abort or a CANCELLED
    // outcome; coroutineScope also waits for launched children before returning.
    suspend fun run(contacts: List<Contact>, config: DialerConfig): Unit = coroutineScope {
        /**
         * A maxAttempts below 1 is raised to 1, and the retry delay goes from seconds to
         * milliseconds (30 s gives 30000 ms).
         */
        val queue = CampaignQueue(
            contacts,
            maxAttempts = config.maxAttempts.coerceAtLeast(1),
            retryDelayMillis = config.retryDelaySec * 1000L,
        )
        // Le call piazzate in parallelo consegnano il proprio risultato all’engine su questo canale.
        val done = Channel<Done>(Channel.UNLIMITED)
        /**
         * A zero or negative maxParallel still allows one call at a time.
         */
        val parallel = config.maxParallel.coerceAtLeast(1)
        var active = 0
        var nextCallAt = 0L          // istante minimo per avviare la prossima chiamata
        var aborted = false

        /** Registra un esito, libera lo slot e fissa la pausa fra chiamate consecutive. */
        fun completeCall(d: Done) {
            // The slot is freed first, so it is released even when a CANCELLED outcome returns
            // early below.
            active -= 1
            val now = clock()
            sink.record(
                OutcomeEntry(
                    timestampMs = now,
                    number = d.item.contact.number,
                    attempt = d.item.attempts + 1,
                    outcome = d.result.outcome.name,
                    ringSec = d.result.ringSeconds,
                    talkSec = d.result.talkSeconds,
                    sim = simLabel,
                    note = d.result.note,
                )
            )
            onPhase(d.item.contact.number, CallPhase.ENDED, d.result.outcome.name)
            // Cancellazione manuale: esito già registrato, niente retry, si esce.
            if (d.result.outcome == CallOutcome.CANCELLED) {
                // Returning before queue.report keeps the item out of the retry queue and leaves
                // nextCallAt unchanged.
                aborted = true
                return
            }
            queue.report(d.item, d.result.outcome, now)
            // For example, with now at 10000 ms and a 5 s pause, no new call starts before 15000
            // ms.
            nextCallAt = now + config.pauseBetweenCallsSec * 1000L
            // abortOn runs after the outcome is recorded and reported, so the result that triggers
            // the abort still reaches the sink and the queue.
            abortOn(d.result)?.let {
                onProgress(Progress.Aborted(it))
                aborted = true
            }
        }

        while (true) {
            coroutineContext.ensureActive()
            // Consegna le telefonate terminate (non bloccante).
            var next = done.tryReceive().getOrNull()
            // Every result already delivered is handled without suspending, so the abort and
            // finish checks below see all completed calls.
            while (next != null) {
                completeCall(next)
                next = done.tryReceive().getOrNull()
            }
            if (aborted) {
                // Le call rimaste appese non devono tenere aperto lo scope.
                coroutineContext.cancelChildren()
                return@coroutineScope
            }
            // Both conditions are needed: stopping while a call is still running would lose its
            // result.
            if (queue.isFinished() && active == 0) {
                onProgress(Progress.Finished)
                return@coroutineScope
            }

            val now = clock()
            // Zero means inside the window; Long.MAX_VALUE means no known opening time.
            val untilOpen = config.window.millisUntilOpen(AllowedWindow.zoned(now, zone))

            if (untilOpen > 0 && active == 0) {
                // Fuori finestra e tutto fermo: attendi l'apertura (al massimo un'ora se non è nota).
                val estimated = if (untilOpen == Long.MAX_VALUE) 60L * 60_000L else untilOpen
                onProgress(Progress.WaitingWindow(now + estimated))
                sleep(estimated)
                continue
            }
            if (untilOpen == 0L && active < parallel) {
                if (now < nextCallAt) {
                    // Pausa fra chiamate ancora in corso.
                    onProgress(Progress.Pausing(nextCallAt))
                    sleep(nextCallAt - now)
                    continue
                }
                // Null means no contact is ready yet because of retry delays; control then falls
                // through to the wait below.
                val item = queue.next(now)
                if (item != null) {
                    active += 1
                    onProgress(Progress.Dialing(item.contact, item.attempts + 1, queue.remaining))
                    onPhase(item.contact.number, CallPhase.DIALING, "tentativo ${item.attempts + 1}")
                    launch {
                        val result = try {
                            placer.place(item.contact, config) { p, n ->
                                onPhase(item.contact.number, p, n)
                            }
                        } catch (e: CancellationException) {
                            throw e // chiusura di scope: si propaga, non si maschera come esito
                        } catch (e: Exception) {
                            // Senza consegna il loop aspetterebbe all'infinito.
                            CallResult(CallOutcome.FAILED, note = e.javaClass.simpleName)
                        }
                        // An unlimited channel never suspends on send, so a finished call can
                        // always deliver its result.
                        done.send(Done(item, result))
                    }
                    continue
                }
            }
            // The loop blocks on the next result when calls are running and it is outside the
            // window, all slots are busy, or nothing is left to queue; otherwise it is inside the
            // window with a free slot but no ready contact.
            if (active > 0 && (untilOpen != 0L || active >= parallel || queue.isFinished())) {
                // Chiamate in corso e non si può/deve iniziarne una nuova ora: si attende il
                // prossimo completamento.
                completeCall(done.receive())
            } else {
                // Nessun contatto pronto: attesa fino al prossimo retry (almeno un secondo).
                val wait = queue.millisUntilNext(now).coerceAtLeast(1000L)
                onProgress(Progress.WaitingRetry(now + wait))
                sleep(wait)
            }
        }
    }
}
