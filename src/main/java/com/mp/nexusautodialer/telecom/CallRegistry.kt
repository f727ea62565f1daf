/*
 * Holds every added call and hands the next outgoing call to one waiter, so expectOutgoing must be
 * armed before dialing for onAdded to complete it.
 */
package com.mp.nexusautodialer.telecom

import android.telecom.Call
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.CopyOnWriteArrayList

/** Keeps the live [Call]s and lets callers await the next outgoing one. */
object CallRegistry {
    val calls = CopyOnWriteArrayList<Call>()
    @Volatile private var waiter: CompletableDeferred<Call>? = null

    /** Arm a one-shot waiter for the next outgoing call. */
    fun expectOutgoing(): CompletableDeferred<Call> =
        CompletableDeferred<Call>().also { waiter = it }

    fun cancelExpect() { waiter = null }

    fun onAdded(call: Call) {
        calls.add(call)
        // Child legs and conference calls are excluded, so only a plain outgoing call qualifies.
        val isOutgoing = call.details.callDirection == Call.Details.DIRECTION_OUTGOING &&
            call.parent == null && !call.details.hasProperty(Call.Details.PROPERTY_CONFERENCE)
        // Clearing after completion keeps the waiter one-shot.
        waiter?.let { if (isOutgoing && it.complete(call)) waiter = null }
    }

    fun onRemoved(call: Call) { calls.remove(call) }
}
