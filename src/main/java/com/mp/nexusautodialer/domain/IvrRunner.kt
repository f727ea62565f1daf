/*
 * Drives an IvrController over a live SipSession. Each IvrAction it returns is carried out on the
 * session, and the session's next event is fed back to get the following action, until a
 * CallResult is returned. Prompts go through playWhenReady and waitDuringPlayback, and digit waits
 * go through nextDigitOrEnd under the menu timeout. A Transfer goes either to the connector or to
 * a SIP REFER. All helpers read the same session.events channel, so only one consumes at a time,
 * and events a helper skips are gone for the others.
 */
package com.mp.nexusautodialer.domain

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Esegue la macchina a stati dell'[IvrController] sopra una chiamata vera:
 * riproduce i prompt, raccoglie il tasto, trasferisce via SIP REFER,
 * e in `operatori occupati` riproduce il messaggio dedicato e aggancia.
 */
class IvrRunner(
    /** path del prompt per tipo, o null se non disponibile (si passa al
     *  passo successivo come a fine riproduzione). */
    private val promptPath: (PromptKind) -> String?,
    private val transferWaitMs: Long = SIP_TRANSFER_WAIT_MS,
    /** Se presente, collega il cliente a un operatore al posto del REFER. */
    private val connector: OperatorConnector? = null,
) {

    /**
     * Returns only on a Hangup action, at the end of a Transfer, or when the customer hangs up;
     * otherwise the loop keeps asking the controller for the next action.
     */
    suspend fun run(
        s: SipSession,
        cfg: IvrConfig,
        acc: SipAccount,
        ring: Int,
        answeredAt: Long,
        phases: PhaseSink
    ): CallResult {
        val ivr = IvrController(cfg)
        var action = ivr.start()
        while (true) {
            when (val a = action) {
                is IvrAction.Play -> {
                    // The phase is reported before the prompt is looked up, so it shows even when
                    // no file is available.
                    phases.phase(when (a.kind) {
                        PromptKind.GREETING -> CallPhase.PLAYING_GREETING
                        PromptKind.MENU -> CallPhase.PLAYING_MENU
                        PromptKind.BUSY, PromptKind.GOODBYE -> CallPhase.PLAYING_GOODBYE
                        PromptKind.HOLD -> CallPhase.HOLD_FOR_OPERATOR
                    }, "")
                    val path = promptPath(a.kind)
                    // When the path is null or the file never starts, the controller is told
                    // playback finished at once, so a missing prompt skips to the next step
                    // instead of stalling.
                    action = if (path != null && playWhenReady(s, path)) {
                        waitDuringPlayback(s, ivr)
                            ?: return result(ring, answeredAt, CallOutcome.IVR_HANGUP,
                                "cliente ha chiuso durante il menu")
                    } else {
                        ivr.onPlaybackFinished()
                    }
                }

                IvrAction.AwaitDigit -> {
                    phases.phase(CallPhase.WAITING_DIGIT, "")
                    // menuTimeoutSec is in seconds: 8 gives an 8000 ms wait, after which ev is
                    // null and onTimeout picks the next step.
                    val ev = withTimeoutOrNull(cfg.menuTimeoutSec * 1000L) { nextDigitOrEnd(s) }
                    action = when (ev) {
                        null -> ivr.onTimeout()
                        is SipEvent.Dtmf -> ivr.onDigit(ev.digit)
                        else -> return result(ring, answeredAt, CallOutcome.IVR_HANGUP,
                            "cliente ha chiuso durante il menu")
                    }
                }

                is IvrAction.Transfer -> {
                    phases.phase(CallPhase.TRANSFERRING, "tasto ${a.target.digit} → ${a.target.label}")
                    // Stops any prompt still playing before the call is handed on.
                    s.stopPlayback()
                    // Con un connettore l'esito dipende dal collegamento con
                    // l'operatore; se nessuno risponde si riproduce il
                    // messaggio di occupato (se c'è) e si aggancia.
                    connector?.let { c ->
                        return when (val h = c.connect(s, a.target, acc, phases)) {
                            is HandoffResult.Connected ->
                                result(ring, answeredAt, a.target.outcome,
                                    "parlato con ${a.target.label} (${h.destination})" +
                                            if (h.handedOff) "; passato col trasferimento" else "")

                            HandoffResult.CustomerHungUp ->
                                result(ring, answeredAt, CallOutcome.IVR_HANGUP,
                                    "cliente ha chiuso in attesa dell'operatore (tasto ${a.target.digit})")

                            // Both failures end the same way (optional busy prompt, hangup,
                            // OPERATORI_OCCUPATI); only the message differs.
                            HandoffResult.NoOperator, HandoffResult.BridgeFailed -> {
                                if (cfg.hasBusyPrompt) {
                                    promptPath(PromptKind.BUSY)?.let { busy ->
                                        if (playWhenReady(s, busy)) {
                                            // Busy playback is capped at BUSY_MAX_MS, and the
                                            // action it yields is discarded because the call is
                                            // hung up next.
                                            withTimeoutOrNull(BUSY_MAX_MS) { waitDuringPlayback(s, ivr) }
                                        }
                                    }
                                }
                                s.hangup()
                                result(ring, answeredAt, CallOutcome.OPERATORI_OCCUPATI,
                                    if (h == HandoffResult.BridgeFailed)
                                        "ponte con l'operatore non riuscito (tasto ${a.target.digit})"
                                    else "nessun operatore libero (tasto ${a.target.digit})")
                            }
                        }
                    }
                    // Reached only without a connector, since the connector branch always returns.
                    val accepted = s.transfer(SipUri.build(a.target.destination, acc))
                    if (!accepted) {
                        if (cfg.hasBusyPrompt) {
                            // Here the busy prompt is tried once with playFile and waited on with
                            // no time cap, until it ends or the customer hangs up.
                            promptPath(PromptKind.BUSY)?.let { busy ->
                                if (s.playFile(busy)) {
                                    waitDuringPlayback(s, ivr) ?: Unit
                                }
                            }
                        }
                        return result(ring, answeredAt, CallOutcome.TRANSFER_FALLITO,
                            "REFER non accettato (${a.target.label})")
                    }
                    // attesa della chiusura della chiamata trasferita, al massimo transferWaitMs
                    withTimeoutOrNull(transferWaitMs) {
                        // Every event other than Ended is discarded; if none arrives within
                        // transferWaitMs, the target outcome is returned anyway.
                        var ev: SipEvent
                        do { ev = s.events.receive() } while (ev !is SipEvent.Ended)
                    }
                    return result(ring, answeredAt, a.target.outcome,
                        "trasferito a ${a.target.label}")
                }

                is IvrAction.Hangup -> {
                    s.hangup()
                    // The outcome is the one chosen by the controller.
                    return result(ring, answeredAt, a.outcome)
                }

                // None means there is nothing to play, so the runner goes on waiting for a digit.
                IvrAction.None -> action = IvrAction.AwaitDigit
            }
        }
    }

    /**
     * Duration is truncated to whole seconds: answered 2500 ms ago gives 2.
     */
    private fun result(ring: Int, answeredAt: Long, out: CallOutcome, msg: String = ""): CallResult =
        CallResult(out, ring, secs(answeredAt), msg)

    /** Prova a riprodurre il file fino a 10 volte, a 300 ms l'una
     *  dall'altra; false se non ci riesce mai. */
    private suspend fun playWhenReady(session: SipSession, path: String): Boolean {
        // Each failed try is followed by a 300 ms delay, including the last, so giving up takes
        // about 3 s.
        repeat(10) {
            if (session.playFile(path)) return true
            delay(300)
        }
        return false
    }

    /** Durante la riproduzione ascolta fine-prompt (→ passo successivo) o un
     *  tasto (barge-in: lo stato "in ascolto tasto" inizia subito).
     *  null = il cliente ha agganciato. */
    private suspend fun waitDuringPlayback(session: SipSession, ivr: IvrController): IvrAction? {
        while (true) {
            when (val ev = session.events.receive()) {
                SipEvent.PlaybackFinished -> return ivr.onPlaybackFinished()
                is SipEvent.Dtmf -> if (ivr.acceptsDigits) {
                    session.stopPlayback()
                    return ivr.onDigit(ev.digit)
                }
                is SipEvent.Ended -> return null
                else -> Unit
            }
        }
    }

    /**
     * Waits with no limit of its own; the caller bounds it with withTimeoutOrNull, and
     * PlaybackFinished and other events are dropped.
     */
    private suspend fun nextDigitOrEnd(session: SipSession): SipEvent {
        while (true) {
            when (val ev = session.events.receive()) {
                is SipEvent.Dtmf, is SipEvent.Ended -> return ev
                else -> Unit
            }
        }
    }

    /**
     * Uses wall-clock time, so answeredAt must be a System.currentTimeMillis value.
     */
    private fun secs(from: Long) = ((System.currentTimeMillis() - from) / 1000).toInt()

    private companion object {
        /** attesa massima del messaggio di occupato prima di agganciare */
        const val BUSY_MAX_MS = 60_000L
    }
}
