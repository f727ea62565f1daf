/*
 * Wraps one Linphone core behind the SipClient interface and turns its callbacks into flows and
 * channels. Registration state and the latest status text are published as StateFlows, and
 * incoming calls are pushed to an unbounded channel. Each call is wrapped in a Session, stored in
 * a map keyed by its Linphone Call. The core listener looks up that map to send per-call events.
 * register must complete with state OK before startCall will dial. shutdown removes the listener,
 * ends the calls still up and stops the core.
 */
package com.mp.nexusautodialer.telecom

import android.content.Context

import com.mp.nexusautodialer.domain.DtmfMode
import com.mp.nexusautodialer.domain.RegState
import com.mp.nexusautodialer.domain.SipAccount
import com.mp.nexusautodialer.domain.SipClient
import com.mp.nexusautodialer.domain.SipEncryption
import com.mp.nexusautodialer.domain.SipEndReason
import com.mp.nexusautodialer.domain.SipEvent
import com.mp.nexusautodialer.domain.SipSession
import com.mp.nexusautodialer.domain.SipTransport

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.linphone.core.Account
import org.linphone.core.Call
import org.linphone.core.Conference
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Factory
import org.linphone.core.MediaEncryption
import org.linphone.core.MediaResourceMode
import org.linphone.core.Player
import org.linphone.core.PlayerListenerStub
import org.linphone.core.Reason
import org.linphone.core.RegistrationState
import org.linphone.core.TransportType

/** Linphone implementation of the [SipClient] seam. */
class LinphoneSipClient(context: Context) : SipClient {

    /**
     * The same factory later builds the auth info and every address, so debug logging is switched
     * off once here.
     */
    private val factory = Factory.instance().apply { setDebugMode(false, "NexusSip") }
    /**
     * A single core serves every account and call for the client's lifetime; it is created without
     * config file paths.
     */
    private val core: Core = factory.createCore(null, null, context)

    /**
     * Set directly by register and unregister, and asynchronously by the registration callback.
     */
    private val reg = MutableStateFlow(RegState.NONE)
    override val registration: StateFlow<RegState> = reg
    /** Unlimited buffer so trySend from Linphone callbacks never drops an incoming call. */
    private val incomingCh = Channel<SipSession>(Channel.UNLIMITED)
    override val incoming: ReceiveChannel<SipSession> get() = incomingCh
    /**
     * Holds "<state>: <message>" from the most recent registration callback; stays empty until the
     * first one arrives.
     */
    private val lastMsg = MutableStateFlow("")
    override val lastMessage: StateFlow<String> = lastMsg

    /**
     * Entries are added on IncomingReceived or in startCall and removed only on Released, so
     * callbacks for calls missing from the map are ignored.
     */
    private val sessions = java.util.concurrent.ConcurrentHashMap<Call, Session>()

    /**
     * Per-call adapter; all control methods act on its own Linphone call and report events through
     * its channel.
     */
    private inner class Session(val call: Call) : SipSession {
        // Closed right after Ended is sent, so a consumer iterating the channel stops after the
        // final event.
        override val events: Channel<SipEvent> = Channel(Channel.UNLIMITED)
        // Connected and StreamsRunning can both arrive, StreamsRunning possibly more than once;
        // this flag keeps Answered to a single emission.
        var answered = false
        // Set before terminate so the later End callback reports LOCAL_HANGUP instead of whatever
        // reason the call carries.
        var localHangup = false
        /** Linphone conference joining this leg to another; terminated on hangup. */
        var bridge: Conference? = null
        // Linphone returns 0 on success, so any other code maps to false.
        override fun accept(): Boolean = call.accept() == 0
        override val remote: String get() = call.remoteAddress.asStringUriOnly()

        /** Emite PlaybackFinished al llegar al final del archivo. */
        private val playerListener = object : PlayerListenerStub() {
            override fun onEofReached(player: Player) {
                events.trySend(SipEvent.PlaybackFinished)
            }
        }

        /** Inicia el audio en la propia llamada. */
        override fun playFile(path: String): Boolean {
            // Returns false if the call has no player or the file fails to open; PlaybackFinished
            // arrives later through playerListener at end of file. The listener is taken off
            // before it is added, so a file played again on the call ends with one event.
            val p = call.player ?: return false
            p.removeListener(playerListener)
            p.addListener(playerListener)
            if (p.open(path) != 0) return false
            return p.start() == 0
        }

        /** Detiene el audio en curso (seguro si no hay nada sonando). */
        override fun stopPlayback() {
            // Exceptions are swallowed, which lets hangup and bridging paths call this whether or
            // not anything is playing.
            runCatching {
                call.player?.pause()
                call.player?.close()
            }
        }

        override fun transfer(destinationUri: String): Boolean {
            // An unparseable URI returns false without touching the call.
            val target = factory.createAddress(destinationUri) ?: return false
            return call.transferTo(target) == 0
        }

        // Funde esta pata con otra en una sala (conferencia). Si falla por cualquier
        // causa, devuelve false.
        override fun bridgeWith(other: SipSession): Boolean {
            // Only sessions created by this client carry a Linphone call that can be bridged.
            val o = other as? Session ?: return false
            return runCatching {
                // Se detiene la reproducción en ambas patas antes de fundir.
                stopPlayback()
                o.stopPlayback()
                // Audio-only room, and the local participant is disabled so the core does not join
                // the mix; only the two legs hear each other.
                val params = core.createConferenceParams(null)
                params.setVideoEnabled(false)
                params.setLocalParticipantEnabled(false)
                // This return is non-local: it leaves bridgeWith directly from inside the
                // runCatching lambda.
                val conference = core.createConferenceWithParams(params) ?: return false
                // A failed join terminates the conference just created, so no half-built room is
                // left behind.
                if (conference.addParticipants(arrayOf(call, o.call)) != 0) {
                    runCatching { conference.terminate() }
                    return false
                }
                // Both legs hold the same conference, so hanging up either one terminates the
                // room.
                bridge = conference
                o.bridge = conference
                true
            }.getOrDefault(false)
        }

        override fun hangup() {
            // Ends the call if still live, then tears down any bridge it joined.
            if (call.state != Call.State.End && call.state != Call.State.Released) {
                localHangup = true
                call.terminate()
            }
            // The field is cleared before terminating, so a second hangup finds no bridge to end.
            bridge?.let { bridge = null; runCatching { it.terminate() } }
        }

        // Transferencia atendida: transfiere esta llamada a la otra pata.
        override fun transferTo(other: SipSession): Boolean {
            val o = other as? Session ?: return false
            // Attended transfer of this call onto the other leg; any exception counts as failure.
            return runCatching { call.transferToAnother(o.call) == 0 }.getOrDefault(false)
        }
    }

    private val listener = object : CoreListenerStub() {
        override fun onAccountRegistrationStateChanged(
            core: Core, account: Account, state: RegistrationState?, message: String,
        ) {
            lastMsg.value = "$state: $message"
            // Any state other than Ok, Progress or Failed, including null, reports NONE.
            reg.value = when (state) {
                RegistrationState.Ok -> RegState.OK
                RegistrationState.Progress -> RegState.PROGRESS
                RegistrationState.Failed -> RegState.FAILED
                else -> RegState.NONE
            }
        }

        override fun onDtmfReceived(core: Core, call: Call, dtmf: Int) {
            // The digit arrives as a character code, e.g. 49 becomes '1'; DTMF for calls without a
            // session is dropped.
            sessions[call]?.events?.trySend(SipEvent.Dtmf(dtmf.toChar()))
        }

        override fun onCallStateChanged(core: Core, call: Call, state: Call.State?, message: String) {
            // A session is created only on the first IncomingReceived; the early return keeps that
            // transition out of the per-state handling below.
            if (state == Call.State.IncomingReceived && sessions[call] == null) {
                val s = Session(call)
                sessions[call] = s
                incomingCh.trySend(s)
                return
            }
            val s = sessions[call] ?: return
            when (state) {
                // Either state may fire, so Ringing can be sent more than once per call.
                Call.State.OutgoingRinging, Call.State.OutgoingEarlyMedia ->
                    s.events.trySend(SipEvent.Ringing)
                Call.State.Connected, Call.State.StreamsRunning -> {
                    if (!s.answered) { s.answered = true; s.events.trySend(SipEvent.Answered) }
                }
                Call.State.Error, Call.State.End -> {
                    // Terminal and definitive: report and close the session. The call
                    // stays referenced until Released so its reason is always readable.
                    val reason = when {
                        s.localHangup -> SipEndReason.LOCAL_HANGUP
                        call.reason == Reason.Busy -> SipEndReason.BUSY
                        call.reason == Reason.Declined -> SipEndReason.DECLINED
                        call.reason == Reason.NotAnswered -> SipEndReason.NO_ANSWER
                        state == Call.State.Error -> SipEndReason.ERROR
                        else -> SipEndReason.REMOTE_HANGUP
                    }
                    s.events.trySend(SipEvent.Ended(reason))
                    s.events.close()
                }
                // The session is forgotten only here, after the terminal event was already sent.
                Call.State.Released -> sessions.remove(call)
                else -> Unit
            }
        }
    }

    /**
     * The listener is attached before start so no early callback is missed.
     */
    init {
        core.addListener(listener)
        core.start()
    }

    override fun register(account: SipAccount) {
        // Clears any previous account first, so only one account is ever configured.
        unregister()
        applyCoreSettings(account)
        // A blank auth username is passed as null; ha1 and realm are left null, and the host is
        // the auth domain.
        val authInfo = factory.createAuthInfo(
            account.username,
            account.authUsername.ifBlank { null },
            account.password,
            null, null, account.host,
        )
        val params = core.createAccountParams()
        // Any transport other than UDP or TCP, including future values, falls back to TLS.
        val transport = when (account.transport) {
            SipTransport.UDP -> TransportType.Udp
            SipTransport.TCP -> TransportType.Tcp
            else -> TransportType.Tls
        }
        // A blank username yields an identity such as "sip:anonymous@host"; the display name is
        // set only when non-blank.
        factory.createAddress("sip:${account.username.ifBlank { "anonymous" }}@${account.host}")
            ?.apply { if (account.displayName.isNotBlank()) displayName = account.displayName }
            .let { params.setIdentityAddress(it) }
        // The registrar address carries the chosen transport, and so does the outbound proxy
        // below.
        factory.createAddress("sip:${account.registrarOrDomain}")
            ?.also { it.transport = transport }
            .let { params.setServerAddress(it) }
        if (account.outboundProxy.isNotBlank()) {
            val proxy = factory.createAddress("sip:${account.outboundProxy.trim()}")
            if (proxy != null) {
                proxy.transport = transport
                params.setRoutesAddresses(arrayOf(proxy))
            }
        }
        // Expiry is clamped to 30–3600 seconds, e.g. 10 becomes 30 and 7200 becomes 3600.
        params.setExpires(account.expirySec.coerceIn(30, 3600))
        params.setRegisterEnabled(account.registerEnabled)
        // NAT: an explicit STUN server enables STUN; ICE follows the account.
        if (account.stunServer.isNotBlank() || account.iceEnabled) {
            val nat = core.createNatPolicy()
            if (account.stunServer.isNotBlank()) {
                nat.stunServer = account.stunServer.trim()
                nat.setStunEnabled(true)
            }
            nat.setIceEnabled(account.iceEnabled)
            params.natPolicy = nat
        }
        val linphoneAccount = core.createAccount(params)
        core.addAuthInfo(authInfo)
        core.addAccount(linphoneAccount)
        // Made the default so inviteAddress in startCall goes out through this account.
        core.defaultAccount = linphoneAccount
        // Core.start is already running; registration completes asynchronously via listener.
        reg.value = if (account.registerEnabled) RegState.PROGRESS else RegState.OK
    }

    /**
     * Applies the account's call, DTMF, encryption and codec settings to the single core.
     * Reapplied on every registration.
     */
    private fun applyCoreSettings(a: SipAccount) {
        // Caps concurrent calls on the shared core at MAX_CALLS.
        core.maxCalls = MAX_CALLS
        core.mediaResourceMode = MediaResourceMode.Shared
        core.setKeepAliveEnabled(true)
        // RFC 2833 unless the account wants INFO only; INFO unless it wants RFC 2833 only.
        core.useRfc2833ForDtmf = a.dtmf != DtmfMode.INFO
        core.useInfoForDtmf = a.dtmf != DtmfMode.RFC2833
        core.mediaEncryption =
            if (a.encryption == SipEncryption.NONE) MediaEncryption.None else MediaEncryption.SRTP
        core.setMediaEncryptionMandatory(a.encryption == SipEncryption.SRTP_REQUIRED)
        // Only the account's codecs are offered; telephone-event stays on for DTMF.
        for (pt in core.audioPayloadTypes) {
            // Matching ignores case, so a codec listed as "pcmu" enables PCMU.
            val mime = pt.mimeType.uppercase()
            pt.enable(a.codecs.any { it.uppercase() == mime } || mime == "TELEPHONE-EVENT")
        }
    }

    override fun unregister() {
        // Clears all accounts and credentials, not just the one from the last register call.
        core.clearAccounts()
        core.clearAllAuthInfo()
        reg.value = RegState.NONE
    }

    override fun startCall(uri: String): SipSession? {
        // Refuse to dial when not registered.
        if (reg.value != RegState.OK) return null
        // Returns null when the URI is invalid or the core refuses the invite.
        val addr = factory.createAddress(uri) ?: return null
        val call = core.inviteAddress(addr) ?: return null
        // The session is stored immediately so state callbacks for this call find it.
        val s = Session(call)
        sessions[call] = s
        return s
    }

    override fun shutdown() {
        // The listener is removed first, so callbacks fired while stopping no longer reach this
        // client; calls still up therefore end here, and both channels close.
        core.removeListener(listener)
        sessions.values.forEach { it.events.trySend(SipEvent.Ended(SipEndReason.LOCAL_HANGUP)); it.events.close() }
        incomingCh.close()
        core.stop()
    }

    private companion object {
        /** Per-core call cap. */
        const val MAX_CALLS = 20
    }
}
