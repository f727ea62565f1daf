/*
 * Stand-in for the phone's SIP SDK (org.linphone.core), written from this app's callers
 * (telecom/LinphoneSipClient, SipRuntime) with only the members they use. Signalling is real SIP
 * over JAIN-SIP; audio devices (player, conference mixing, microphone) are stand-ins.
 */
package org.linphone.core

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SIP user agent: accounts, calls and settings. Its JAIN-SIP stack starts with the first
 * account or call; listener callbacks arrive in order on the core's own thread.
 */
class Core internal constructor() {
    internal val engine = SipEngine(this)
    private val listeners = CopyOnWriteArrayList<CoreListenerStub>()
    internal val authInfos = CopyOnWriteArrayList<AuthInfo>()
    internal val accounts = CopyOnWriteArrayList<Account>()
    @Volatile internal var started = false

    var defaultAccount: Account? = null
    var maxCalls = 1
    var mediaResourceMode = MediaResourceMode.Shared
    @Volatile internal var keepAlive = false
    var useRfc2833ForDtmf = true
    var useInfoForDtmf = false
    var mediaEncryption = MediaEncryption.None
    internal var mediaEncryptionMandatory = false

    val audioPayloadTypes: Array<PayloadType> = arrayOf(
        PayloadType("opus", 96, 48000, 2),
        PayloadType("G722", 9, 8000),
        PayloadType("PCMU", 0, 8000),
        PayloadType("PCMA", 8, 8000),
        PayloadType("telephone-event", 101, 8000),
    )

    fun addListener(listener: CoreListenerStub) { listeners.add(listener) }
    fun removeListener(listener: CoreListenerStub) { listeners.remove(listener) }

    /** Keep-alives on the signalling connection, as the setting. */
    fun setKeepAliveEnabled(enable: Boolean) { keepAlive = enable }
    fun setMediaEncryptionMandatory(mandatory: Boolean) { mediaEncryptionMandatory = mandatory }

    fun start(): Int {
        started = true
        accounts.filter { it.params.registerEnabled }.forEach { engine.register(it) }
        return 0
    }

    /** Hangs up every call, unregisters every account, then stops the stack. */
    fun stop() {
        started = false
        engine.shutdown()
    }

    fun createAccountParams(): AccountParams = AccountParams()
    fun createNatPolicy(): NatPolicy = NatPolicy()
    fun createAccount(params: AccountParams): Account = Account(this, params)

    fun addAuthInfo(info: AuthInfo) { authInfos.add(info) }
    fun clearAllAuthInfo() { authInfos.clear() }

    /** Adds the account and, once started, sends its REGISTER. */
    fun addAccount(account: Account): Int {
        if (account in accounts) return -1
        accounts.add(account)
        if (started && account.params.registerEnabled) engine.register(account)
        return 0
    }

    /** Removes every account, unregistering those registered. */
    fun clearAccounts() {
        val all = accounts.toList()
        accounts.clear()
        defaultAccount = null
        all.forEach { engine.unregister(it) }
    }

    /** Calls [addr] through the default account; null when the call cannot start. */
    fun inviteAddress(addr: Address): Call? = engine.invite(addr)

    fun createConferenceParams(conference: Conference?): ConferenceParams = ConferenceParams()
    fun createConferenceWithParams(params: ConferenceParams): Conference? = Conference(params)

    internal fun fire(event: (CoreListenerStub) -> Unit) = engine.post { listeners.forEach(event) }
}
