/*
 * Mirrors one call's state into a StateFlow through a registered callback, records its disconnect
 * cause, and lets coroutines await answer or end with a timeout; close unregisters the callback.
 */
package com.mp.nexusautodialer.telecom

import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.DisconnectCause
import com.mp.nexusautodialer.domain.DisconnectReason
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/** Tracks a single [Call]'s state transitions as a [StateFlow]. */
class CallWatch(val call: Call) {
    /**
     * Seeded with the current state, so a waiter sees a call that is already active or ended
     * without needing a callback.
     */
    val state = MutableStateFlow(call.details.state)
    @Volatile var reason: DisconnectReason = DisconnectReason.OTHER

    private val cb = object : Call.Callback() {
        override fun onStateChanged(c: Call, s: Int) {
            // The reason is set before the state, so a collector woken by DISCONNECTED reads the
            // matching cause.
            if (s == Call.STATE_DISCONNECTED) reason = mapReason(c.details.disconnectCause)
            state.value = s
        }
    }

    init {
        // Callbacks run on the main looper: the watch is built on the placer's worker thread,
        // which has no looper for the one-argument form's Handler.
        call.registerCallback(cb, Handler(Looper.getMainLooper()))
        // A call that has already ended may get no further state change, so its cause is read
        // here.
        if (call.details.state == Call.STATE_DISCONNECTED)
            reason = mapReason(call.details.disconnectCause)
    }

    fun close() = call.unregisterCallback(cb)

    /** Awaits ACTIVE (answered) or DISCONNECTED; null on timeout. */
    suspend fun awaitActiveOrEnd(timeoutMs: Long): Int? =
        kotlinx.coroutines.withTimeoutOrNull(timeoutMs) {
            state.first { it == Call.STATE_ACTIVE || it == Call.STATE_DISCONNECTED }
        }

    suspend fun awaitEnd(timeoutMs: Long): Boolean =
        kotlinx.coroutines.withTimeoutOrNull(timeoutMs) {
            state.first { it == Call.STATE_DISCONNECTED }
        } != null

    companion object {
        /**
         * A null cause or any unlisted code maps to OTHER.
         */
        fun mapReason(c: DisconnectCause?): DisconnectReason = when (c?.code) {
            DisconnectCause.LOCAL  -> DisconnectReason.LOCAL
            DisconnectCause.REMOTE -> DisconnectReason.REMOTE
            DisconnectCause.REJECTED  -> DisconnectReason.REJECTED
            DisconnectCause.BUSY   -> DisconnectReason.BUSY
            DisconnectCause.MISSED -> DisconnectReason.MISSED
            DisconnectCause.ERROR  -> DisconnectReason.ERROR
            else -> DisconnectReason.OTHER
        }
    }
}
