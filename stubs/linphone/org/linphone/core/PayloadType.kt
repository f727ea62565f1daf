/*
 * Stand-in for the phone's SIP SDK (org.linphone.core), written from this app's callers
 * (telecom/LinphoneSipClient, SipRuntime) with only the members they use. Signalling is real SIP
 * over JAIN-SIP; audio devices (player, conference mixing, microphone) are stand-ins.
 */
package org.linphone.core

/** An audio payload type the core may offer in SDP. */
class PayloadType internal constructor(
    val mimeType: String,
    internal val number: Int,
    internal val clockRate: Int,
    internal val channels: Int = 1,
) {
    @Volatile internal var enabled = true
    fun enable(enabled: Boolean): Int { this.enabled = enabled; return 0 }
    internal val rtpmap: String get() = "$mimeType/$clockRate" + if (channels > 1) "/$channels" else ""
}
