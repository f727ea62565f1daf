/*
 * Places an outbound SIP call and waits for its result on the session's event channel. The call
 * rings until an Answered event, an Ended event or the ring timeout. Only an answered call is
 * handed to IvrRunner, whose result becomes the CallResult. Phases are reported as RINGING and
 * then ANSWERED, and once a session exists it is always hung up on leaving.
 */
package com.mp.nexusautodialer.domain

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Attesa predefinita di un operatore durante il trasferimento. */
const val SIP_TRANSFER_WAIT_MS: Long = 15_000L

/**
 * Attuatore chiamate su SIP. Implementa [CallPlacer] con lo stesso contratto
 * degli altri placer: restituisce un [CallResult] con un [CallOutcome]
 * attendendo l'esito della SIP call tramite gli eventi della sua session.
 *
 * [account] è una lambda, non un [SipAccount] catturato una volta sola: viene
 * riletto a ogni chiamata, così una modifica nelle impostazioni ha effetto alla
 * prossima chiamata senza ricostruire il `CallPlacer`.
 */
class SipCallPlacer(
    private val client: SipClient,
    private val account: () -> SipAccount,
    private val ivrConfig: () -> IvrConfig,
    private val promptPath: (PromptKind) -> String,
    /** Quanto attendere un operatore. Default [SIP_TRANSFER_WAIT_MS]. */
    private val transferWaitMs: Long = SIP_TRANSFER_WAIT_MS,
    /** Connettore verso l'operatore; opzionale. */
    private val connector: OperatorConnector? = null,
) : CallPlacer {

    /**
     * Delegates to the phase-reporting overload with a sink that discards every phase.
     */
    override suspend fun place(contact: Contact, config: DialerConfig): CallResult =
        place(contact, config) { _, _ -> }

    override suspend fun place(
        contact: Contact,
        config: DialerConfig,
        phases: PhaseSink,
    ): CallResult {
        // Read once, so the URI and the IVR stage use the same account even if settings change
        // during the call.
        val acct = account()
        val session = client.startCall(SipUri.build(contact.number, acct))
        if (session == null) {
            // Provider non registrato / chiamata non avviabile: non c'è nemmeno
            // una session da riagganciare. Restituisce un esito terminale
            // invece di lanciare.
            return CallResult(
                CallOutcome.FAILED,
                note = "SIP non registrato o chiamata non avviata",
            )
        }
        // Taken after the session starts; the ring timeout and every reported duration count from
        // here.
        val start = now()
        try {
            phases.phase(CallPhase.RINGING, "")

            // Attende la risposta finché non scade [config.ringTimeoutSec].
            var answeredAt: Long = 0L
            while (answeredAt == 0L) {
                // The remaining ring budget is recomputed on each pass: with ringTimeoutSec 30 and
                // 12 000 ms elapsed, leftMs is 18 000.
                val leftMs = config.ringTimeoutSec * 1000L - (now() - start)
                // A spent budget skips the wait and goes straight to the timeout branch. Events
                // other than Answered and Ended match no branch, so the loop waits again with the
                // time that is left.
                val event = if (leftMs <= 0) null else withTimeoutOrNull(leftMs) { session.events.receive() }
                when {
                    event == null -> {
                        // Timeout del ringing: chiudi la chiamata e segnala no_answer.
                        session.hangup()
                        return CallResult(
                            CallOutcome.NO_ANSWER,
                            ringSeconds = secs(start),
                        )
                    }
                    event == SipEvent.Answered -> answeredAt = now()
                    event is SipEvent.Ended ->
                        return CallResult(
                            endedOutcome(event.reason),
                            ringSeconds = secs(start),
                            note = "SIP ${event.reason}",
                        )
                }
            }

            phases.phase(CallPhase.ANSWERED, "")

            // Answered → [IvrRunner] gira il tree configurato.
            // The ring time passed to the runner is truncated to whole seconds, so an answer after
            // 7 900 ms gives 7.
            return IvrRunner(promptPath, transferWaitMs, connector)
                .run(session, ivrConfig(), acct, ((answeredAt - start) / 1000).toInt(), answeredAt, phases)
        } finally {
            // NonCancellable lets the hangup complete even if the coroutine is cancelled. It runs
            // on every exit from the try, including the no-answer return.
            withContext(NonCancellable) { session.hangup() }
        }
    }

    /**
     * Le cause di chiusura prima della risposta mappano sugli esiti
     * (occupato / rifiutata / non risponde / errore) più una chiusura locale
     * (annullata) che non è una risposta del contatto.
     */
    private fun endedOutcome(r: SipEndReason): CallOutcome = when (r) {
        SipEndReason.BUSY -> CallOutcome.BUSY
        SipEndReason.DECLINED -> CallOutcome.REJECTED
        SipEndReason.NO_ANSWER -> CallOutcome.NO_ANSWER
        SipEndReason.LOCAL_HANGUP -> CallOutcome.CANCELLED
        SipEndReason.ERROR -> CallOutcome.FAILED
        // Caduta dal lato remoto durante il ring: trattata come non risposta.
        SipEndReason.REMOTE_HANGUP -> CallOutcome.NO_ANSWER
    }

    private fun now(): Long = System.currentTimeMillis()

    /**
     * Integer division truncates, so 1 999 ms counts as 1 second.
     */
    private fun secs(from: Long): Int = ((now() - from) / 1000).toInt()
}
