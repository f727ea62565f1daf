/*
 * Redraws the gateway pill on each emission but ignores the emitted string.
 */
package com.mp.nexusautodialer.ui

import com.mp.nexusautodialer.service.GatewayState
import kotlinx.coroutines.flow.FlowCollector

internal class MainActivityGatewayCollector(private val activity: MainActivity) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The pill's text, color and background all come from GatewayState.connected, read at the
        // moment of emission.
        val connected = GatewayState.connected.value
        activity.gatewayPill.text = if (connected) "🔓 ONLINE" else "🔒 OFFLINE"
        val color = if (connected) NexusTheme.EMERALD else NexusTheme.MUTED
        activity.gatewayPill.setTextColor(color)
        activity.gatewayPill.background = activity.buildPremiumBg(NexusTheme.SURFACE_ALT, color, 24)
    }
}
