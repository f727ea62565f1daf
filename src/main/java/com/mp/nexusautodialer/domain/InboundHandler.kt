/*
 * Serves incoming SIP calls: every session read from the client's incoming channel is handled in
 * its own coroutine, which accepts it, waits for an Answered event, then hands the session to an
 * IvrRunner. Phases and outcome are reported per caller through onPhase and onResult, and every
 * path ends by hanging up.
 */
package com.mp.nexusautodialer.domain

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Gestore delle chiamate IN ENTRATA.
 *
 * Quando squilla, [SipSession.accept] accetta l'INVITE, poi aspettiamo [SipEvent.Answered]
 * prima di parlare. Da lì in poi la conversazione è affidata a [IvrRunner.run].
 *
 * Ogni nuova [SipSession] arriva su [SipClient.incoming]; [serve] lancia una coroutine per
 * ciascuna, così le chiamate sono gestite in parallelo.
 *
 * [onPhase] / [onResult] ricevono le fasi e l'esito di ogni chiamata.
 */
class InboundHandler(
    private val client: SipClient,
    private val account: () -> SipAccount,
    private val ivrConfig: () -> IvrConfig,
    private val promptPath: (PromptKind) -> String,
    private val onPhase: (number: String, phase: CallPhase, detail: String) -> Unit = { _, _, _ -> },
    private val onResult: (number: String, result: CallResult) -> Unit = { _, _ -> },
    /** Quanto aspettiamo che il chiamante risponda al telefono prima di rinunciare. */
    private val answerWaitMs: Long = 10_000,
) {

    /** Avvia il loop e serve ogni chiamata in arrivo in una coroutine propria. */
    suspend fun serve() = coroutineScope {
        for (session in client.incoming) {
            // serve returns only after the incoming channel closes and every launched call has
            // finished, because coroutineScope waits for its children.
            launch { handle(session) }
        }
    }

    suspend fun handle(session: SipSession) {
        // An empty remote falls back to a fixed label, which is passed to every callback for this
        // call.
        val caller = session.remote.ifEmpty { "ingresso" }
        onPhase(caller, CallPhase.RINGING, "chiamata in arrivo")
        try {
            if (!session.accept()) {
                onResult(
                    caller,
                    CallResult(CallOutcome.FAILED, note = "risposta non riuscita"),
                )
                return
            }

            // Taken before the answer wait, so the start time given to IvrRunner includes that
            // wait.
            val startedMs = System.currentTimeMillis()

            // Aspettiamo il 200 OK di chi ci ha chiamato prima di iniziare a parlare.
            val answered = withTimeoutOrNull(answerWaitMs) {
                // Events other than Answered or Ended are discarded, and the result is true only
                // for Answered.
                var got: SipEvent? = session.events.receive()
                while (got != SipEvent.Answered && got !is SipEvent.Ended) {
                    got = session.events.receive()
                }
                got == SipEvent.Answered
            }

            // A null value means the wait timed out and false means Ended came first, and both are
            // reported as NO_ANSWER.
            if (answered != true) {
                onResult(
                    caller,
                    CallResult(CallOutcome.NO_ANSWER, note = "il chiamante ha chiuso"),
                )
                onPhase(caller, CallPhase.ENDED, CallOutcome.NO_ANSWER.name)
                return
            }

            // The config and account suppliers are read anew for each answered call.
            onPhase(caller, CallPhase.ANSWERED, "")

            // Nessuno squillo da contare per le chiamate in entrata (`ring = 0`).
            val result = IvrRunner(promptPath).run(
                s = session,
                cfg = ivrConfig(),
                acc = account(),
                ring = 0,
                answeredAt = startedMs,
                phases = { phase, detail -> onPhase(caller, phase, detail) },
            )

            onResult(caller, result)
            onPhase(caller, CallPhase.ENDED, result.outcome.name)
        } finally {
            // Runs on every exit, including a failed accept, and NonCancellable lets hangup
            // suspend even while the coroutine is being cancelled.
            withContext(NonCancellable) { session.hangup() }
        }
    }
}
