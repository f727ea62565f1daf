/*
 * Exposes the gateway connection flag and status text, starting disconnected.
 */
package com.mp.nexusautodialer.service

import kotlinx.coroutines.flow.MutableStateFlow

/** Stato della connessione al gateway, osservabile dalla UI. */
object GatewayState {
    val connected = MutableStateFlow(false)
    val status = MutableStateFlow("Disconnesso")
}
