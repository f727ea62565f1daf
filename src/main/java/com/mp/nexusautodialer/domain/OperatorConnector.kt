/*
 * Hands a connected customer over to a free operator from the group linked to the chosen IVR
 * target. connect starts a hold prompt through Hold, then loops: it acquires an operator from
 * OperatorPool, rings them with SipClient, and awaitOperator races the ring against the customer's
 * own events. An operator whose call cannot start or who does not answer is paused in the pool.
 * One who answers is either transferred by REFER or bridged until either side ends. Every acquired
 * operator is released or paused before connect returns, and the hold audio is stopped on every
 * exit path.
 */
package com.mp.nexusautodialer.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Passa il cliente a un operatore libero del gruppo legato al tasto scelto.
 *
 * Mentre il cliente ascolta l'attesa gli operatori squillano uno alla volta; chi non
 * risponde viene messo a riposo. Se nessuno risponde entro il tempo di coda la chiamata
 * resta senza operatore.
 */
class OperatorConnector(
    private val client: SipClient,
    private val pool: OperatorPool,
    private val promptPath: (PromptKind) -> String?,
    private val settings: () -> HandoffSettings,
    private val clock: () -> Long = System::currentTimeMillis,
    /** Suddivisione del tempo in coda: ogni quanto si scandagliano gli eventi. */
    private val pollMs: Long = 1_000L,
) {

    /** Controlla il loop di attesa. */
    private class Hold(private val customer: SipSession, private val path: String?) {
        /**
         * True only while the last playFile on the customer session succeeded, so stop calls
         * stopPlayback only when something is playing.
         */
        private var playing = false

        val customerEvents: ReceiveChannel<SipEvent> get() = customer.events

        fun start() {
            // With a null prompt path nothing is played and playing stays false, so the customer
            // waits in silence.
            path?.let { playing = customer.playFile(it) }
        }
        fun stop() {
            if (playing) {
                customer.stopPlayback()
                playing = false
            }
        }
        /** @return false se l'evento è che il cliente ha chiuso */
        fun handle(e: SipEvent?): Boolean = when (e) {
            is SipEvent.Ended, null -> false
            // Restarts the prompt each time it finishes, which loops it; once stop has cleared
            // playing, the restart is skipped.
            SipEvent.PlaybackFinished ->                 { if (playing) path?.let { playing = customer.playFile(it) }; true }
            else -> true
        }
        /** Cicla l'audio e i suoi eventi per [ms] e poi ritorna. @return false se il cliente è fuori. */
        suspend fun pump(ms: Long): Boolean {
            // Consumes customer events until handle returns false on a hang-up or a closed
            // channel, and then yields false; if the time runs out first, withTimeoutOrNull gives
            // null.
            val e = withTimeoutOrNull(ms) { while (handle(customer.events.receiveCatching().getOrNull())) { }; false }
            // Null means the customer was still on the line when the interval ended, so it maps to
            // true.
            return e ?: true
        }
    }

    private enum class OpAnswer { YES, NO, CUSTOMER_GONE }

    suspend fun connect(
        customer: SipSession,
        target: IvrTarget,
        acc: SipAccount,
        phases: PhaseSink,
    ): HandoffResult {
        // Settings are read once, so a change made during this handoff takes effect only on the
        // next call.
        val s = settings()
        val group = target.operators
        if (group.isEmpty()) return HandoffResult.NoOperator

        val hold = Hold(customer, promptPath(PromptKind.HOLD))
        hold.start()
        // For example, with queueWaitSec 30 and the clock at 1000, the queue ends at 31000 ms.
        val deadline = clock() + s.queueWaitSec * 1000L
        try {
            while (true) {
                // Gives null when every operator in the group is busy or paused, and control then
                // falls through to the queue wait below.
                val op = pool.tryAcquire(group)
                if (op != null) {
                    phases.phase(CallPhase.TRANSFERRING, "tasto ${target.digit} → chiamo $op")
                    val outbound = client.startCall(SipUri.build(op, acc))
                    if (outbound == null) {
                        // A call that cannot even be started is treated like a missed ring: the
                        // operator is paused for retryOperatorSec, and the customer waits one poll
                        // interval before the next attempt.
                        pool.pause(op, s.retryOperatorSec * 1_000L)
                        if (!hold.pump(pollMs)) return HandoffResult.CustomerHungUp
                        continue
                    }
                    // A ring cut short by cancellation (the campaign stopped) hangs the operator
                    // up and releases them before the cancellation goes on.
                    val answer = try {
                        awaitOperator(outbound, hold, s.operatorRingSec * 1_000L)
                    } catch (e: CancellationException) {
                        withContext(NonCancellable) { outbound.hangup() }; pool.release(op); throw e
                    }
                    when (answer) {
                        // il cliente ha chiuso mentre l'operatore squillava
                        OpAnswer.CUSTOMER_GONE -> { withContext(NonCancellable) { outbound.hangup() }; pool.release(op); hold.stop(); return HandoffResult.CustomerHungUp }
                        // l'operatore non ha risposto: metti a riposo, poi riprova fino alla fine dell'attesa
                        OpAnswer.NO -> {
                            withContext(NonCancellable) { outbound.hangup() }
                            pool.pause(op, s.retryOperatorSec * 1_000L)
                            // The queue deadline ends the handoff only once no operator in the
                            // group is free; while someone is free, another attempt is made even
                            // after the deadline.
                            if (clock() >= deadline && pool.freeCount(group) == 0) { hold.stop(); return HandoffResult.NoOperator }
                            continue
                        }
                        // l'operatore ha risposto: ferma l'attesa e passa la chiamata
                        OpAnswer.YES -> {
                            hold.stop()
                            // If transferTo fails in REFER mode, the code goes on to bridge the
                            // two legs.
                            if (s.mode == HandoffMode.REFER && customer.transferTo(outbound)) {
                                phases.phase(CallPhase.TALKING, "passato a $op")
                                // Waits up to 15 s for the customer leg to end after the transfer,
                                // by an Ended event or a closed channel; the outcome of the wait
                                // does not change the result.
                                withTimeoutOrNull(SIP_TRANSFER_WAIT_MS) { while (customer.events.receiveCatching().getOrNull().let { it != null && it !is SipEvent.Ended }) {} }
                                // Unlike the bridged case, the release passes referBusySec
                                // converted to milliseconds, for example 60 becomes 60000.
                                pool.release(op, s.referBusySec * 1_000L)
                                return HandoffResult.Connected(op, handedOff = true)
                            }
                            if (!customer.bridgeWith(outbound)) {
                                withContext(NonCancellable) { outbound.hangup() }
                                pool.release(op)
                                return HandoffResult.BridgeFailed
                            }
                            phases.phase(CallPhase.TALKING, "cliente + $op")
                            // resta collegato finché una delle due parti chiude
                            try {
                                while (true) {
                                    // Listens to both legs at once: an Ended event or a closed
                                    // channel on either side ends the conversation, and any other
                                    // event just loops.
                                    val over = select<Boolean> {
                                        customer.events.onReceiveCatching { r ->
                                            val e = r.getOrNull()
                                            e == null || e is SipEvent.Ended
                                        }
                                        outbound.events.onReceiveCatching { r ->
                                            val e = r.getOrNull()
                                            e == null || e is SipEvent.Ended
                                        }
                                    }
                                    if (over) break
                                }
                            } finally {
                                // NonCancellable lets both hangups run even when the coroutine was
                                // cancelled during the conversation.
                                withContext(NonCancellable) {
                                    outbound.hangup()
                                    customer.hangup()
                                }
                                pool.release(op)
                            }
                            return HandoffResult.Connected(op, handedOff = false)
                        }
                    }
                }

                // tutti occupati/a riposo: resta in coda col prompt → assegna appena si libera
                if (clock() >= deadline) { hold.stop(); return HandoffResult.NoOperator }
                // Reached when tryAcquire found nobody and the deadline has not passed; the phase
                // is reported again on every poll.
                phases.phase(CallPhase.HOLD_FOR_OPERATOR, "operatori occupati, cliente in coda")
                // Each loop turn plays one poll interval of hold audio, so an operator who becomes
                // free is picked up within about pollMs.
                if (!hold.pump(pollMs)) { hold.stop(); return HandoffResult.CustomerHungUp }
            }
        } finally {
            // Also runs on exceptions and cancellation; stop does nothing when playback is already
            // stopped, so the earlier explicit stops do no harm.
            hold.stop()
        }
    }

    /** Attende l'esito di un squillo, restando attento alla chiusura del cliente. */
    private suspend fun awaitOperator(outbound: SipSession, hold: Hold, ringMs: Long): OpAnswer {
        // The remaining time is recomputed on each turn, because events that map to null restart
        // the select.
        val deadline = clock() + ringMs
        while (true) {
            val remaining = deadline - clock()
            if (remaining <= 0) return OpAnswer.NO
                select<OpAnswer?> {
                outbound.events.onReceiveCatching { r ->
                    when (r.getOrNull()) {
                        // A closed channel or an Ended on the operator leg counts as no answer.
                        null, is SipEvent.Ended -> OpAnswer.NO
                        SipEvent.Answered -> OpAnswer.YES
                        else -> null
                    }
                }
                // Customer events go through Hold.handle, so the hold prompt keeps looping while
                // the operator rings.
                hold.customerEvents.onReceiveCatching { r ->
                    if (!hold.handle(r.getOrNull())) OpAnswer.CUSTOMER_GONE else null
                }
                // Caps the select at the time left in the ring window.
                onTimeout(remaining) { OpAnswer.NO }
            }?.let { return it }
        }
    }
}
