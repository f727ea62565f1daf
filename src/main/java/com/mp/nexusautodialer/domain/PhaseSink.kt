/*
 * Contract that receives each call phase change with a text detail.
 */
package com.mp.nexusautodialer.domain

/** Riceve ogni cambio di fase della chiamata, con un dettaglio testuale. */
fun interface PhaseSink {
    fun phase(phase: CallPhase, detail: String)
}
