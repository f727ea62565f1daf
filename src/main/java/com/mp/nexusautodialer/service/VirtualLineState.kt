/*
 * Exposes the virtual line's on/off flag and status text, starting off.
 */
package com.mp.nexusautodialer.service

import kotlinx.coroutines.flow.MutableStateFlow

/** Stato della linea virtuale, osservabile dalla UI. */
object VirtualLineState {
    val active = MutableStateFlow(false)
    val status = MutableStateFlow("Spento")
}
