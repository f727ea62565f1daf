/*
 * Collects status strings into the activity's line label, adding a prefix and picking the color
 * from VirtualLineState.active at each emission rather than from the string itself.
 */
package com.mp.nexusautodialer.ui

import com.mp.nexusautodialer.service.VirtualLineState
import kotlinx.coroutines.flow.FlowCollector

// Mostra lo stato della linea, verde se attiva, ambra altrimenti
internal class LineStateCollector(private val activity: SipActivity) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        activity.lineText.text = "Stato: $value"
        activity.lineText.setTextColor(if (VirtualLineState.active.value) NexusTheme.EMERALD else NexusTheme.AMBER)
    }
}
