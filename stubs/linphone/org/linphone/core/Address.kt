/*
 * Stand-in for the phone's SIP SDK (org.linphone.core), written from this app's callers
 * (telecom/LinphoneSipClient, SipRuntime) with only the members they use. Signalling is real SIP
 * over JAIN-SIP; audio devices (player, conference mixing, microphone) are stand-ins.
 */
package org.linphone.core

import javax.sip.address.SipURI

/** A SIP address (name-addr) parsed by JAIN-SIP. */
class Address internal constructor(internal val sip: javax.sip.address.Address) {
    internal val uri: SipURI get() = sip.uri as SipURI

    var displayName: String?
        get() = sip.displayName
        set(value) { sip.displayName = value }

    /** The uri's transport parameter; no parameter means UDP. */
    var transport: TransportType
        get() = TransportType.values().firstOrNull { it.param.equals(uri.transportParam, true) } ?: TransportType.Udp
        set(value) { uri.transportParam = value.param }

    fun asStringUriOnly(): String = uri.toString()

    internal fun copy(): Address = Address(sip.clone() as javax.sip.address.Address)

    internal companion object {
        /** Null when the text is not a sip: or sips: address. */
        fun parse(text: String): Address? = runCatching {
            Address(Sip.addresses.createAddress(text.trim())).takeIf { it.sip.uri is SipURI }
        }.getOrNull()
    }
}
