/*
 * Defines the closed set of events a call session emits, so a `when` over them needs no else
 * branch.
 */
package com.mp.nexusautodialer.domain

/** Eventi di una chiamata SIP. */
sealed interface SipEvent {
    data object Ringing : SipEvent

    data object Answered : SipEvent

    /** Fine della riproduzione del file audio. */
    data object PlaybackFinished : SipEvent

    /** DTMF ricevuto dal numero contattato. */
    data class Dtmf(val digit: Char) : SipEvent

    /**
     * Carries the SipEndReason that closed the call.
     */
    data class Ended(val reason: SipEndReason) : SipEvent
}
