/*
 * Stand-in for the phone's SIP SDK (org.linphone.core), written from this app's callers
 * (telecom/LinphoneSipClient, SipRuntime) with only the members they use. Signalling is real SIP
 * over JAIN-SIP; audio devices (player, conference mixing, microphone) are stand-ins.
 */
package org.linphone.core

/** Core callbacks, delivered in order on the core's own thread; override the ones needed. */
open class CoreListenerStub {
    open fun onAccountRegistrationStateChanged(core: Core, account: Account, state: RegistrationState?, message: String) {}
    open fun onCallStateChanged(core: Core, call: Call, state: Call.State?, message: String) {}
    /** [dtmf] is the key's character code, e.g. 49 for '1'. */
    open fun onDtmfReceived(core: Core, call: Call, dtmf: Int) {}
}
