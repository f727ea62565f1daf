/*
 * Stand-in for the phone's SIP SDK (org.linphone.core), written from this app's callers
 * (telecom/LinphoneSipClient, SipRuntime) with only the members they use. Signalling is real SIP
 * over JAIN-SIP; audio devices (player, conference mixing, microphone) are stand-ins.
 */
package org.linphone.core

/** Credentials answering a digest challenge; [userid] is the login when it differs from [username]. */
class AuthInfo internal constructor(
    internal val username: String,
    internal val userid: String?,
    internal val passwd: String?,
    internal val ha1: String?,
    internal val realm: String?,
    internal val domain: String?,
)
