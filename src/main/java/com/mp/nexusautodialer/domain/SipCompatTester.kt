/*
 * Runs a live test call through a SipClient to check, step by step, whether a provider can
 * register, answer, deliver the digit 1 and accept a REFER transfer. The order is fixed: register,
 * start the call, wait for the answer, play the menu and wait for the digit, then optionally
 * transfer. Each step has its own timeout, and the first failure returns a CompatReport whose
 * flags show how far the test got. Every path that gets as far as a session ends by hanging up in
 * the finally block.
 */
package com.mp.nexusautodialer.domain

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Esercita davvero un [SipClient] su una chiamata di prova per scoprire se il provider supporta
 * registrazione, tasto 1 e REFER.
 */
class SipCompatTester(
    private val client: SipClient,
    /** Restituisce il file audio del prompt indicato, oppure null se non disponibile. */
    private val promptPath: (PromptKind) -> String?,
    private val ringTimeoutMs: Long = 40_000,
    private val dtmfWaitMs: Long = 30_000,
    private val referWaitMs: Long = 15_000,
) {
    /**
     * @param requireRefer `true` per verificare anche il trasferimento REFER verso
     * [transferTarget]. `false` per fermarsi dopo registrazione e tasto 1.
     */
    suspend fun run(
        account: SipAccount,
        testNumber: String,
        transferTarget: String,
        requireRefer: Boolean = true,
    ): CompatReport {
        val reg = SipRegistrar.registerWithFallback(client, account)
        // If registration fails, every flag is false and the message comes from the registrar.
        if (!reg.ok) return CompatReport(false, false, false, false, reg.message)

        // A null session means the call never started, so only the registration flag is true.
        val session = client.startCall(SipUri.build(testNumber, account))
            ?: return CompatReport(true, false, false, false, "Chiamata di prova non avviata")

        try {
            // Events other than Answered or Ended are read and dropped, and a timeout gives null,
            // which becomes false.
            val answered = withTimeoutOrNull(ringTimeoutMs) {
                var ok = false
                while (!ok) {
                    val e = session.events.receive()
                    if (e == SipEvent.Answered) ok = true
                    else if (e is SipEvent.Ended) return@withTimeoutOrNull false
                }
                ok
            } ?: false
            if (!answered) {
                session.hangup()
                return CompatReport(true, false, false, false, "La chiamata di prova non è stata risposta")
            }

            // With no menu prompt file, the test still waits for the digit, just without audio.
            promptPath(PromptKind.MENU)?.let { session.playFile(it) }
            val dtmfOk = withTimeoutOrNull(dtmfWaitMs) {
                var ok = false
                while (!ok) {
                    val e = session.events.receive()
                    // Only the digit 1 counts, and any other digit is ignored.
                    if (e is SipEvent.Dtmf && e.digit == '1') ok = true
                    else if (e is SipEvent.Ended) return@withTimeoutOrNull false
                }
                ok
            } ?: false
            if (!dtmfOk) {
                session.hangup()
                return CompatReport(true, true, false, false, "Tasto 1 non ricevuto: provider/DTMF non compatibile")
            }

            // Playback stops before the test returns without a REFER or sends the transfer.
            session.stopPlayback()

            // Senza REFER richiesto il test si ferma qui; la chiamata viene chiusa nel finally.
            if (!requireRefer) {
                return CompatReport(
                    true, true, true, false,
                    "Compatibile: registrazione e tasti OK (operatori collegati con il ponte sul telefono)",
                    false,
                )
            }

            val referSent = session.transfer(SipUri.build(transferTarget, account))
            if (!referSent) {
                return CompatReport(true, true, true, false, "Trasferimento REFER rifiutato dal provider")
            }
            // Il REFER è confermato quando la chiamata termina entro l'attesa.
            val referOk = withTimeoutOrNull(referWaitMs) {
                // The wait ends on the first Ended event, and everything before it is ignored.
                do {
                    val e = session.events.receive()
                } while (e !is SipEvent.Ended)
                true
            } ?: false
            return CompatReport(true, true, true, referOk,
                if (referOk) "Compatibile: registrazione, tasti e REFER OK" else "REFER non confermato (la chiamata è rimasta aperta)")
        } finally {
            // NonCancellable lets the hangup finish even when the coroutine running the test has
            // been cancelled.
            withContext(NonCancellable) { session.hangup() }
        }
    }
}
