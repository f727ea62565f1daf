/*
 * Runs one automated call through the IVR: the caller calls start() once, passes each playback
 * end, digit and external timeout to the matching method, and carries out the IvrAction it gets
 * back. The state and the repeat counter live in the instance, so each call needs its own
 * controller. Invalid digits and timeouts draw on one shared retry budget. When that budget runs
 * out, the call ends with IVR_NO_INPUT, through the goodbye prompt or a direct hangup, while a
 * valid digit ends it with a Transfer.
 */
package com.mp.nexusautodialer.domain

/**
 * Macchina a stati lineare IVR:
 *
 *   GREETING -> MENU -> WAITING --digit--> DONE (transfer)
 *                        ^                     |
 *                        +--timeout/invalid----+ (su esaurimento ripetizioni)
 *   ... -> GOODBYE -> DONE (hangup)
 *
 * Puro (niente timer interni): riceve eventi discreti e restituisce azioni.
 * Il timeout viene segnalato dall'esterno tramite onTimeout().
 */
class IvrController(private val cfg: IvrConfig) {

    private enum class IvrState { GREETING, MENU, WAITING, GOODBYE, DONE }

    private var state = IvrState.GREETING
    /**
     * Counts invalid digits and timeouts together and is never reset, so with maxMenuRepeats = 2
     * the first two failures replay the menu and the third ends the call.
     */
    private var repeats = 0
    private var pendingOutcome: CallOutcome = CallOutcome.IVR_NO_INPUT

    /** Le cifre sono valide solo durante il menu o l'attesa. */
    val acceptsDigits get() = state == IvrState.MENU || state == IvrState.WAITING

    /** Primo passo: saluto (se presente) altrimenti menu. */
    fun start(): IvrAction = if (cfg.hasGreeting) {
        state = IvrState.GREETING
        IvrAction.Play(PromptKind.GREETING)
    } else {
        state = IvrState.MENU
        IvrAction.Play(PromptKind.MENU)
    }

    /** Riproduzione del prompt corrente completata. */
    fun onPlaybackFinished(): IvrAction = when (state) {
        IvrState.GREETING -> {
            state = IvrState.MENU
            IvrAction.Play(PromptKind.MENU)
        }
        IvrState.MENU -> {
            state = IvrState.WAITING
            IvrAction.AwaitDigit
        }
        // GOODBYE is only entered from retryOrEnd, so this hangup carries the outcome set there.
        IvrState.GOODBYE -> {
            state = IvrState.DONE
            IvrAction.Hangup(pendingOutcome)
        }
        else -> IvrAction.None // WAITING/DONE: segnale ignorato
    }

    /** Cifra ricevuta: trasferimento o menu invalido (repeat/goodbye). */
    fun onDigit(d: Char): IvrAction {
        if (!acceptsDigits) return IvrAction.None
        // If the menu lists the same digit twice, the first entry in list order wins.
        val target = cfg.menu.firstOrNull { it.digit == d }
        return if (target != null) {
            state = IvrState.DONE
            IvrAction.Transfer(target)
        } else {
            retryOrEnd()
        }
    }

    /** Nessun input entro menuTimeoutSec (solo durante l'attesa). */
    fun onTimeout(): IvrAction = if (state == IvrState.WAITING) retryOrEnd() else IvrAction.None

    private fun retryOrEnd(): IvrAction {
        repeats++
        return if (repeats <= cfg.maxMenuRepeats) {
            state = IvrState.MENU
            IvrAction.Play(PromptKind.MENU)
        } else {
            // Input non valido/assente ripetuto: esito no_input.
            pendingOutcome = CallOutcome.IVR_NO_INPUT
            if (cfg.hasGoodbye) {
                state = IvrState.GOODBYE
                IvrAction.Play(PromptKind.GOODBYE)
            } else {
                state = IvrState.DONE
                IvrAction.Hangup(pendingOutcome)
            }
        }
    }
}
