/*
 * Stand-in for the phone's SIP SDK (org.linphone.core), written from this app's callers
 * (telecom/LinphoneSipClient, SipRuntime) with only the members they use. Signalling is real SIP
 * over JAIN-SIP; audio devices (player, conference mixing, microphone) are stand-ins.
 */
package org.linphone.core

import android.content.Context

/** Entry point: builds cores, auth infos and addresses. */
class Factory private constructor() {
    /** With debug on, every SIP message sent or received is printed to stderr under [tag]. */
    fun setDebugMode(enable: Boolean, tag: String) {
        QuietSipLog.debugTag = if (enable) tag else null
    }

    /** Config files are not read: every setting comes through the core's members. */
    fun createCore(configPath: String?, factoryConfigPath: String?, context: Context?): Core = Core()

    fun createAuthInfo(
        username: String, userid: String?, passwd: String?, ha1: String?, realm: String?, domain: String?,
    ): AuthInfo = AuthInfo(username, userid, passwd, ha1, realm, domain)

    fun createAddress(addr: String): Address? = Address.parse(addr)

    companion object {
        private val factory = Factory()
        @JvmStatic fun instance(): Factory = factory
    }
}
