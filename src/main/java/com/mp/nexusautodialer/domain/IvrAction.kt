package com.mp.nexusautodialer.domain

/**
 * Azioni emesse dal [IvrController]: l'esecutore traduce ogni azione
 * nell'operazione corrispondente sulla chiamata.
 */
sealed interface IvrAction {
    /** Riproduce un prompt: saluto, menu, goodbye. */
    data class Play(val kind: PromptKind) : IvrAction
    /** Attende un DTMF o il timeout, poi chiama onDigit()/onTimeout(). */
    data object AwaitDigit : IvrAction
    /** Trasferisce la chiamata al target scelto. */
    data class Transfer(val target: IvrTarget) : IvrAction
    /** Chiude la chiamata automatica con l'esito finale. */
    data class Hangup(val outcome: CallOutcome) : IvrAction
    /** Nessuna azione da eseguire. */
    data object None : IvrAction
}
