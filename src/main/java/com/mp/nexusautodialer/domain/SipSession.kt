/*
 * Describes one call: events arrive on a channel that the caller consumes, while the methods act
 * on the call. Optional operations default to false, and remote defaults to an empty string.
 */
package com.mp.nexusautodialer.domain

import kotlinx.coroutines.channels.ReceiveChannel

/** Una chiamata SIP e il suo flusso di eventi. */
interface SipSession {
    val events: ReceiveChannel<SipEvent>

    /** URI SIP del numero remoto. */
    val remote: String
        get() = ""

    /**
     * The end of playback arrives as a PlaybackFinished event on events.
     */
    fun playFile(path: String): Boolean
    fun stopPlayback()
    fun hangup()

    /** Trasferimento (SIP REFER) verso [destinationUri]. */
    fun transfer(destinationUri: String): Boolean

    /** Trasferisce questa chiamata verso un'altra sessione; `false` se non supportato. */
    fun transferTo(other: SipSession): Boolean = false

    /** Accetta la chiamata in arrivo. */
    fun accept(): Boolean = false

    /** Collega l'audio di due chiamate già attive; `false` se non supportato. */
    fun bridgeWith(other: SipSession): Boolean = false
}
