/*
 * Places an outgoing call through the platform telecom service and reports how it ended. `place`
 * starts the customer call and waits for it to be answered, hang up or run out of ring time. If an
 * operator number is set, `handoff` puts the customer on hold, dials the operator and tries to
 * merge both calls into a conference. The operator calls and their watches are kept in one list
 * shared by both methods, so that cancellation can hang them up and the `finally` block can close
 * every watch.
 */
package com.mp.nexusautodialer.telecom

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.telecom.Call
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import com.mp.nexusautodialer.domain.CallOutcome
import com.mp.nexusautodialer.domain.CallPhase
import com.mp.nexusautodialer.domain.CallPlacer
import com.mp.nexusautodialer.domain.CallResult
import com.mp.nexusautodialer.domain.Contact
import com.mp.nexusautodialer.domain.DialerConfig
import com.mp.nexusautodialer.domain.OutcomeClassifier
import com.mp.nexusautodialer.domain.PhaseSink
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Telecom-based [CallPlacer]. It waits on the real Call state (ACTIVE/DISCONNECTED);
 * when an operator number is configured, an answered customer is put on hold and a
 * separate outgoing call to the operator is conferenced in. Cancellation hangs up
 * all calls.
 */
class TelecomCallPlacer(
    private val context: Context,
    private val handleProvider: () -> PhoneAccountHandle?
) : CallPlacer {

    /**
     * A custom getter, so the service is looked up again on each access rather than stored.
     */
    private val telecom get() = context.getSystemService(TelecomManager::class.java)

    private suspend fun originate(number: String): Call? {
        // The waiter is registered before `placeCall`, so it already exists when the new call
        // shows up.
        val waiter = CallRegistry.expectOutgoing()
        val extras = Bundle().apply {
            handleProvider()?.let { putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, it) }
        }
        try {
            telecom.placeCall(Uri.fromParts("tel", number, null), extras)
        } catch (e: SecurityException) {
            // If the platform refuses to place the call, the pending expectation is dropped and
            // null tells the caller that nothing was started.
            CallRegistry.cancelExpect(); return null
        }
        // Waits at most 15 s for the call to appear; a null result also clears the expectation, so
        // a stale waiter is not left behind. When the wait is cancelled, the call just placed is
        // hung up as soon as it appears (within 3 s) and the expectation is cleared as well.
        val call = try {
            withTimeoutOrNull(15_000) { waiter.await() }
        } catch (e: CancellationException) {
            withContext(NonCancellable) { withTimeoutOrNull(3_000) { waiter.await() }?.disconnect() }
            CallRegistry.cancelExpect(); throw e
        }
        if (call == null) CallRegistry.cancelExpect()
        return call
    }

    /**
     * Delegates to the three-argument overload with a sink that ignores every phase.
     */
    override suspend fun place(
        contact: Contact,
        config: DialerConfig
    ): CallResult = place(contact, config, PhaseSink { _, _ -> })

    override suspend fun place(
        contact: Contact,
        config: DialerConfig,
        phases: PhaseSink
    ): CallResult {
        // When `hideCallerId` is set, a fixed prefix is put in front of the contact's number
        // before dialing.
        val dialNum = if (config.hideCallerId) "#31#${contact.number}" else contact.number
        val customer = originate(dialNum)
            ?: return CallResult(CallOutcome.FAILED, 0, 0, "chiamata non avviata")
        val cw = CallWatch(customer)
        // Filled by `handoff` and read here, so the cancellation path and the `finally` block also
        // reach the operator calls.
        val operators = mutableListOf<Pair<Call, CallWatch>>()
        // ── ring until the customer answers ───────────────────────────────
        phases.phase(CallPhase.RINGING, "")
        val ringStart = SystemClock.elapsedRealtime()
        try {
            // A null result is treated as a timeout. For example, a `ringTimeoutSec` of 30 gives a
            // 30000 ms wait.
            val active = cw.awaitActiveOrEnd(config.ringTimeoutSec * 1000L)
            val ringSec = secondsSince(ringStart)
            if (active == Call.STATE_ACTIVE) {
                val answeredAt = SystemClock.elapsedRealtime()
                phases.phase(CallPhase.ANSWERED, "")
                if (config.operatorNumber.isNotBlank())
                    return handoff(customer, cw, config, ringSec, answeredAt, operators, phases)
                // With no handoff configured, the call stays up with no time limit until the
                // customer's side ends it.
                cw.awaitEnd(Long.MAX_VALUE) // no handoff: keep until the customer ends
                return CallResult(CallOutcome.ANSWERED, ringSec, secondsSince(answeredAt))
            }
            // On timeout the call is hung up here, and the code waits up to 3 s for it to end
            // before `cw.reason` is read.
            if (active == null) { customer.disconnect(); cw.awaitEnd(3000) }
            // The second argument is true only when ringing timed out.
            val outcome = OutcomeClassifier.classify(false, active == null, false, cw.reason)
            return CallResult(outcome, ringSec)
        } catch (e: CancellationException) {
            // The coroutine is already cancelled, so without `NonCancellable` the suspending
            // `awaitEnd` would throw at once and skip the cleanup wait.
            withContext(NonCancellable) {
                customer.disconnect()
                operators.forEach { it.first.disconnect() }
                cw.awaitEnd(3000)
            }
            // The exception is rethrown so that cancellation still reaches the caller.
            throw e
        } finally {
            // Runs on every path, including the returns from `handoff`, so each watch is closed
            // exactly once.
            cw.close()
            operators.forEach { it.second.close() }
        }
    }

    private suspend fun handoff(
        customer: Call, cw: CallWatch, config: DialerConfig, ringSec: Int,
        answeredAt: Long, operators: MutableList<Pair<Call, CallWatch>>, phases: PhaseSink
    ): CallResult {
        phases.phase(CallPhase.HOLD_FOR_OPERATOR, "chiamo l'operatore")
        customer.hold()
        // Give the customer up to 3 s to reach HOLDING (or hang up) before
        // dialing the operator.
        withTimeoutOrNull(3_000) {
            cw.state.first { it == Call.STATE_HOLDING || it == Call.STATE_DISCONNECTED }
        }
        // After a timeout the state may be something other than HOLDING, for example still ACTIVE;
        // the operator is dialed anyway unless the customer has hung up.
        if (cw.state.value == Call.STATE_DISCONNECTED)
            return CallResult(CallOutcome.ANSWERED, ringSec, secondsSince(answeredAt), "cliente ha chiuso")

        val operator = originate(config.operatorNumber)
        if (operator == null) {
            customer.disconnect()
            return CallResult(CallOutcome.HANDOFF_OPERATOR_UNAVAILABLE, ringSec, secondsSince(answeredAt), "chiamata operatore non avviata")
        }
        // The operator is added to the list at once, so a cancellation during its ringing also
        // hangs it up.
        val ow = CallWatch(operator); operators += operator to ow
        val opActive = ow.awaitActiveOrEnd(config.operatorRingTimeoutSec * 1000L)
        if (opActive != Call.STATE_ACTIVE) {
            // An operator call that has already ended needs no disconnect; only a timed-out one
            // does.
            if (opActive == null) operator.disconnect()
            customer.disconnect()
            return CallResult(CallOutcome.HANDOFF_OPERATOR_UNAVAILABLE, ringSec, secondsSince(answeredAt), "operatore non risponde")
        }
        // Abort the conference if the CUSTOMER dropped while we were dialing/ringing
        // the operator — otherwise we'd conference a dead customer and report a fake HANDOFF_OK.
        if (cw.state.value == Call.STATE_DISCONNECTED) {
            operator.disconnect()
            return CallResult(CallOutcome.ANSWERED, ringSec, secondsSince(answeredAt), "cliente ha chiuso durante il passaggio")
        }

        phases.phase(CallPhase.CONFERENCING, "")
        // Ask Telecom to merge the two calls, retrying for up to 6 s until one
        // side lists the other as conferenceable.
        val deadline = SystemClock.elapsedRealtime() + 6_000
        var requested = false
        // Checks every 300 ms, which gives about 20 tries within the 6 s window.
        while (SystemClock.elapsedRealtime() < deadline && !requested) {
            when {
                operator.conferenceableCalls.contains(customer) -> { operator.conference(customer); requested = true }
                customer.conferenceableCalls.contains(operator) -> { customer.conference(operator); requested = true }
            }
            if (!requested) delay(300)
        }
        // Polls every 250 ms for up to 8 s until either call gets a conference parent. The loop
        // stops early if either side disconnects. A timeout returns null, and `== true` turns that
        // into false.
        val conferenced = requested && withTimeoutOrNull(8_000) {
            while (customer.parent == null && operator.parent == null
                && cw.state.value != Call.STATE_DISCONNECTED && ow.state.value != Call.STATE_DISCONNECTED) delay(250)
            customer.parent != null || operator.parent != null
        } == true
        if (!conferenced) {
            // Conference unsupported or failed → hang up both calls.
            operator.disconnect()
            customer.disconnect()
            return CallResult(CallOutcome.CONFERENZA_FALLITA, ringSec, secondsSince(answeredAt), "conferenza non disponibile (operatore telefonico/telefono)")
        }

        phases.phase(CallPhase.TALKING, "cliente + operatore")
        // Talk until either side drops, then hang up the other one.
        while (true) {
            when {
                cw.state.value == Call.STATE_DISCONNECTED -> { operator.disconnect(); break }
                ow.state.value == Call.STATE_DISCONNECTED -> { customer.disconnect(); break }
            }
            delay(500)
        }
        // Waits up to 3 s for the customer call to finish ending before the result is built.
        cw.awaitEnd(3000)
        return CallResult(CallOutcome.HANDOFF_OK, ringSec, secondsSince(answeredAt))
    }

    /**
     * Integer division truncates, so 2999 ms gives 2.
     */
    private fun secondsSince(t: Long) = ((SystemClock.elapsedRealtime() - t) / 1000).toInt()
}
