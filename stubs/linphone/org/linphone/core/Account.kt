/*
 * Stand-in for the phone's SIP SDK (org.linphone.core), written from this app's callers
 * (telecom/LinphoneSipClient, SipRuntime) with only the members they use. Signalling is real SIP
 * over JAIN-SIP; audio devices (player, conference mixing, microphone) are stand-ins.
 */
package org.linphone.core

import java.util.concurrent.ScheduledFuture

/** Settings of one SIP account. */
class AccountParams internal constructor() {
    internal var identity: Address? = null
    internal var server: Address? = null
    internal var routes: List<Address> = emptyList()
    internal var expires = 3600
    internal var registerEnabled = true
    var natPolicy: NatPolicy? = null

    fun setIdentityAddress(address: Address?): Int { identity = address?.copy(); return 0 }
    fun setServerAddress(address: Address?): Int { server = address?.copy(); return 0 }
    fun setRoutesAddresses(addresses: Array<Address>): Int { routes = addresses.map { it.copy() }; return 0 }
    fun setExpires(seconds: Int) { expires = seconds }
    fun setRegisterEnabled(enable: Boolean) { registerEnabled = enable }
}

/** A SIP account of a core; its registration runs in [SipEngine]. */
class Account internal constructor(internal val core: Core, internal val params: AccountParams) {
    @Volatile internal var state = RegistrationState.None
    internal val callId: String = Sip.newCallId()
    internal var cseq = 0L
    internal var refresh: ScheduledFuture<*>? = null
}

/** NAT traversal settings, kept on the account (loopback and LAN peers need no traversal here). */
class NatPolicy internal constructor() {
    var stunServer: String? = null
    internal var stun = false
    internal var ice = false
    fun setStunEnabled(enable: Boolean) { stun = enable }
    fun setIceEnabled(enable: Boolean) { ice = enable }
}
