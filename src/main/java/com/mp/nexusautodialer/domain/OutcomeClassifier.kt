/*
 * Maps the end of one attempt to a CallOutcome by checking conditions in a fixed priority.
 * Reaching ACTIVE beats everything else, then a ring timeout, then our own hangup, and only after
 * those the disconnect reason. For example, a ring that timed out but reports BUSY still gives
 * NO_ANSWER, and any reason not listed gives FAILED.
 */
package com.mp.nexusautodialer.domain

/**
 * Classifica l'esito di UN tentativo quando la chiamata termina.
 */
object OutcomeClassifier {
    fun classify(
        reachedActive: Boolean,     // la chiamata è entrata in stato ACTIVE
        ringTimeoutHit: Boolean,    // è scaduto il tempo di squillo senza risposta
        localHangup: Boolean,       // la riagganciata è partita da noi
        reason: DisconnectReason,
    ): CallOutcome = when {
        reachedActive -> CallOutcome.ANSWERED
        ringTimeoutHit -> CallOutcome.NO_ANSWER
        localHangup -> CallOutcome.CANCELLED
        reason == DisconnectReason.BUSY -> CallOutcome.BUSY
        reason == DisconnectReason.REJECTED -> CallOutcome.REJECTED
        reason == DisconnectReason.REMOTE || reason == DisconnectReason.MISSED -> CallOutcome.NO_ANSWER
        reason == DisconnectReason.LOCAL -> CallOutcome.CANCELLED
        else -> CallOutcome.FAILED
    }
}
