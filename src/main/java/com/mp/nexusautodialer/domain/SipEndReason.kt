/*
 * Lists the causes a SIP call can end with; SipCallPlacer maps each one to a CallOutcome.
 */
package com.mp.nexusautodialer.domain

enum class SipEndReason {
    /** Linea occupata. */
    BUSY,

    /** Rifiutata esplicitamente. */
    DECLINED,

    /** Nessuna risposta. */
    NO_ANSWER,

    /** Chiusa dal lato remoto. */
    REMOTE_HANGUP,

    /** Chiusa dal nostro lato. */
    LOCAL_HANGUP,

    /** Errore di avvio o dell'SDK. */
    ERROR,
}
