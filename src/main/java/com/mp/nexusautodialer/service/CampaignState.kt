/*
 * Keeps live campaign state in flows that the UI collects: a running flag, a status text and a
 * list of recent calls. update is the only method that changes calls. It builds a modified copy
 * and assigns it, so the flow emits a new list. It is synchronized so that concurrent updates
 * cannot overwrite each other's changes.
 */
package com.mp.nexusautodialer.service

import com.mp.nexusautodialer.domain.CallPhase
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Stato vivo della campagna, osservabile dalla UI. Mantiene le ultime chiamate
 * con la fase corrente.
 */
object CampaignState {
    val running = MutableStateFlow(false)
    val status = MutableStateFlow("Inattiva")
    /**
     * There is at most one entry per number, and insertion order is kept.
     */
    val calls = MutableStateFlow<List<LiveCall>>(emptyList())

    /** Aggiorna la fase di un numero, aggiungendolo in coda se nuovo. */
    @Synchronized
    fun update(number: String, phase: CallPhase, detail: String) {
        // Assigning a new list triggers emission, whereas editing the current value in place would
        // not.
        val current = calls.value.toMutableList()
        val idx = current.indexOfFirst { it.number == number }
        val entry = LiveCall(number, phase, detail)
        if (idx >= 0) current[idx] = entry else current.add(entry)
        // oltre le 12 righe rimuovi le chiamate terminate, dalla più vecchia
        while (current.size > 12) {
            val removeIdx = current.indexOfFirst { it.phase == CallPhase.ENDED }
            // When no call has ENDED, the list is allowed to grow past 12.
            if (removeIdx >= 0) current.removeAt(removeIdx) else break
        }
        calls.value = current
    }
}
