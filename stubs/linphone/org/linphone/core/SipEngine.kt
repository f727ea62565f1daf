/*
 * Stand-in for the phone's SIP SDK (org.linphone.core), written from this app's callers
 * (telecom/LinphoneSipClient, SipRuntime) with only the members they use. Signalling is real SIP
 * over JAIN-SIP; audio devices (player, conference mixing, microphone) are stand-ins.
 */
package org.linphone.core

import gov.nist.javax.sip.SipStackExt
import gov.nist.javax.sip.clientauthutils.AccountManager
import gov.nist.javax.sip.clientauthutils.UserCredentials
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.sip.ClientTransaction
import javax.sip.DialogTerminatedEvent
import javax.sip.IOExceptionEvent
import javax.sip.ListeningPoint
import javax.sip.RequestEvent
import javax.sip.ResponseEvent
import javax.sip.ServerTransaction
import javax.sip.SipListener
import javax.sip.SipProvider
import javax.sip.SipStack
import javax.sip.TimeoutEvent
import javax.sip.TransactionTerminatedEvent
import javax.sip.address.SipURI
import javax.sip.header.CSeqHeader
import javax.sip.header.CallIdHeader
import javax.sip.header.ContactHeader
import javax.sip.header.ContentTypeHeader
import javax.sip.header.ExpiresHeader
import javax.sip.header.FromHeader
import javax.sip.header.ToHeader
import javax.sip.message.Request
import javax.sip.message.Response

/**
 * The core's SIP user agent over JAIN-SIP: REGISTER with digest auth and refresh, INVITE both
 * ways, CANCEL, BYE, INFO and RFC 2833 keys, REFER with its NOTIFY. State changes are made under
 * the engine's lock; callbacks are queued to the core thread, which sends new requests one tick
 * (20 ms, the core's iteration step) after they are asked for.
 */
internal class SipEngine(private val core: Core) : SipListener {
    private val thread = Executors.newSingleThreadScheduledExecutor { Thread(it, "sip-core").apply { isDaemon = true } }
    private val lock = Any()
    private val calls = CopyOnWriteArrayList<Call>()
    private var stack: SipStack? = null
    private var provider: SipProvider? = null
    private var localIp = "127.0.0.1"
    private val ports = HashMap<String, Int>()

    /** What a client transaction is for. */
    private sealed class Tx {
        var challenges = 0
        /** [auth] is kept from the send, so an unregister still answers its challenge once the credentials are cleared. */
        class Register(val account: Account, val expires: Int, val auth: List<AuthInfo>) : Tx()
        class Invite(val call: Call) : Tx()
        class Refer(val call: Call, val result: CompletableFuture<Int>) : Tx()
        object Other : Tx()
    }

    fun post(block: () -> Unit) { runCatching { thread.execute(block) } }
    private fun later(block: () -> Unit) { runCatching { thread.schedule({ synchronized(lock) { block() } }, TICK_MS, TimeUnit.MILLISECONDS) } }

    // ---- stack --------------------------------------------------------------------------------

    /** Starts the stack on the local address that reaches [host], or keeps the running one. */
    private fun ensureStack(host: String): SipProvider {
        val ip = runCatching {
            DatagramSocket().use { it.connect(InetAddress.getByName(host), 5060); it.localAddress.hostAddress }
        }.getOrNull()?.takeIf { it != "0.0.0.0" && !it.contains(':') } ?: "127.0.0.1"
        provider?.let { if (ip == localIp || calls.isNotEmpty()) return it }
        stopStack()
        val s = Sip.newStack("core")
        var last: Exception? = null
        repeat(10) {
            try {
                val udp = ServerSocket(0, 1, InetAddress.getByName(ip)).use { it.localPort }
                val tls = ServerSocket(0, 1, InetAddress.getByName(ip)).use { it.localPort }
                val lps = listOf(
                    s.createListeningPoint(ip, udp, ListeningPoint.UDP),
                    s.createListeningPoint(ip, udp, ListeningPoint.TCP),
                    s.createListeningPoint(ip, tls, ListeningPoint.TLS),
                )
                val p = s.createSipProvider(lps[0])
                lps.drop(1).forEach { p.addListeningPoint(it) }
                p.addSipListener(this)
                s.start()
                stack = s; provider = p; localIp = ip
                ports.clear()
                lps.forEach { ports[it.transport.lowercase()] = it.port }
                return p
            } catch (e: Exception) {
                last = e
                listeningPoints(s).forEach { lp -> runCatching { s.deleteListeningPoint(lp) } }
            }
        }
        throw IllegalStateException("SIP stack did not start", last)
    }

    private fun listeningPoints(s: SipStack): List<ListeningPoint> =
        (s.listeningPoints as Iterator<*>).asSequence().map { it as ListeningPoint }.toList()

    private fun stopStack() {
        val s = stack ?: return
        provider?.let { p -> runCatching { p.removeSipListener(this); s.deleteSipProvider(p) } }
        listeningPoints(s).forEach { lp -> runCatching { s.deleteListeningPoint(lp) } }
        runCatching { s.stop() }
        stack = null; provider = null
    }

    private fun transportOf(uri: SipURI): String = uri.transportParam?.lowercase()?.takeIf { it in ports } ?: "udp"

    private fun contact(user: String?, transport: String): ContactHeader {
        val uri = Sip.addresses.createSipURI(user, localIp).apply {
            port = ports[transport] ?: 5060
            if (transport != "udp") transportParam = transport
        }
        return Sip.headers.createContactHeader(Sip.addresses.createAddress(uri))
    }

    private fun newRequest(
        method: String, target: SipURI, from: javax.sip.address.Address, fromTag: String,
        to: javax.sip.address.Address, callId: String, cseq: Long, transport: String,
    ): Request {
        val h = Sip.headers
        val via = h.createViaHeader(localIp, ports[transport] ?: 5060, transport, null)
        return Sip.messages.createRequest(
            target, method, h.createCallIdHeader(callId), h.createCSeqHeader(cseq, method),
            h.createFromHeader(from.clone() as javax.sip.address.Address, fromTag),
            h.createToHeader(to.clone() as javax.sip.address.Address, null),
            listOf(via), h.createMaxForwardsHeader(70),
        )
    }

    private fun send(request: Request, tx: Tx): ClientTransaction {
        val ct = provider!!.getNewClientTransaction(request)
        ct.applicationData = tx
        ct.sendRequest()
        return ct
    }

    private fun credentials(infos: List<AuthInfo>) = AccountManager { _, realm ->
        val info = infos.firstOrNull { it.realm == realm }
            ?: infos.firstOrNull { it.domain == realm } ?: infos.firstOrNull()
        object : UserCredentials {
            override fun getUserName(): String? = info?.userid ?: info?.username
            override fun getPassword(): String? = info?.passwd
            override fun getSipDomain(): String? = info?.domain ?: realm
        }
    }

    /** Answers a 401/407 once or twice with the auth infos; false when it gives up. */
    private fun answerChallenge(ev: ResponseEvent, ct: ClientTransaction, tx: Tx): Boolean {
        val infos = (tx as? Tx.Register)?.auth ?: core.authInfos
        if (tx.challenges >= 2 || infos.isEmpty()) return false
        tx.challenges++
        val helper = (stack as SipStackExt).getAuthenticationHelper(credentials(infos), Sip.headers)
        val next = helper.handleChallenge(ev.response, ct, provider, 5)
        next.applicationData = tx
        when (tx) {
            is Tx.Invite -> tx.call.inviteCt = next
            is Tx.Register -> tx.account.cseq = (next.request.getHeader(CSeqHeader.NAME) as CSeqHeader).seqNumber
            else -> Unit
        }
        next.sendRequest()
        return true
    }

    // ---- registration -------------------------------------------------------------------------

    fun register(account: Account) {
        setRegState(account, RegistrationState.Progress, "Registration in progress")
        later { if (account in core.accounts) sendRegister(account, account.params.expires) }
    }

    /** Sends REGISTER with [expires] (0 removes the binding). */
    private fun sendRegister(account: Account, expires: Int) {
        account.refresh?.cancel(false)
        val p = account.params
        val server = p.server
        val identity = p.identity
        if (server == null || identity == null) {
            setRegState(account, RegistrationState.Failed, "No server or identity")
            return
        }
        try {
            ensureStack(server.uri.host)
            val transport = transportOf(server.uri)
            val target = Sip.addresses.createSipURI(null, server.uri.host).apply {
                if (server.uri.port > 0) port = server.uri.port
                if (transport != "udp") transportParam = transport
            }
            val req = newRequest(Request.REGISTER, target, identity.sip, Sip.newTag(), identity.sip,
                account.callId, ++account.cseq, transport)
            p.routes.forEach { r -> req.addHeader(route(r)) }
            req.addHeader(contact(identity.uri.user, transport))
            req.addHeader(Sip.headers.createExpiresHeader(expires))
            send(req, Tx.Register(account, expires, core.authInfos.toList()))
        } catch (e: Exception) {
            if (expires > 0) setRegState(account, RegistrationState.Failed, "Cannot send REGISTER: ${e.message}")
        }
    }

    private fun route(a: Address) = Sip.headers.createRouteHeader(
        Sip.addresses.createAddress((a.uri.clone() as SipURI).apply { setLrParam() }))

    fun unregister(account: Account) {
        synchronized(lock) {
            account.refresh?.cancel(false)
            val was = account.state
            if (was == RegistrationState.Ok) runCatching { sendRegister(account, 0) }
            if (was == RegistrationState.Ok || was == RegistrationState.Progress) {
                setRegState(account, RegistrationState.Cleared, "Unregistered")
            }
        }
    }

    private fun setRegState(account: Account, state: RegistrationState, message: String) {
        account.state = state
        core.fire { it.onAccountRegistrationStateChanged(core, account, state, message) }
    }

    private fun onRegisterResponse(ev: ResponseEvent, ct: ClientTransaction, tx: Tx.Register) {
        val r = ev.response
        val a = tx.account
        val live = a in core.accounts && tx.expires > 0
        when {
            r.statusCode < 200 -> Unit
            (r.statusCode == 401 || r.statusCode == 407) && answerChallenge(ev, ct, tx) -> Unit
            !live -> Unit
            r.statusCode < 300 -> {
                val mine = (ct.request.getHeader(ContactHeader.NAME) as ContactHeader).address.uri.toString()
                val granted = r.getHeaders(ContactHeader.NAME).asSequence().map { it as ContactHeader }
                    .firstOrNull { it.address.uri.toString() == mine }?.expires?.takeIf { it >= 0 }
                    ?: (r.getHeader(ExpiresHeader.NAME) as? ExpiresHeader)?.expires ?: tx.expires
                setRegState(a, RegistrationState.Ok, "Registration successful")
                a.refresh = thread.schedule({ synchronized(lock) { if (a in core.accounts) sendRegister(a, a.params.expires) } },
                    (granted.coerceAtLeast(2) * 900L), TimeUnit.MILLISECONDS)
            }
            else -> setRegState(a, RegistrationState.Failed, "${r.statusCode} ${r.reasonPhrase}")
        }
    }

    // ---- calls --------------------------------------------------------------------------------

    private fun setCallState(call: Call, state: Call.State, message: String) {
        call.state = state
        core.fire { it.onCallStateChanged(core, call, state, message) }
        if (state == Call.State.End || state == Call.State.Error) {
            call.closeMedia()
            calls.remove(call)
            call.state = Call.State.Released
            core.fire { it.onCallStateChanged(core, call, Call.State.Released, "Call released") }
        }
    }

    private fun callOf(request: Request): Call? {
        val id = (request.getHeader(CallIdHeader.NAME) as CallIdHeader).callId
        return calls.firstOrNull { it.callId == id }
    }

    private fun newMedia(call: Call) = RtpStream(localIp) { key ->
        if (core.useRfc2833ForDtmf) core.fire { it.onDtmfReceived(core, call, key.code) }
    }

    private fun startMedia(call: Call, remoteSdp: String?) {
        val m = call.media ?: return
        SdpAudio.parse(remoteSdp)?.let { sdp ->
            m.remote = InetSocketAddress(sdp.ip, sdp.port)
            m.eventPt = if (core.useRfc2833ForDtmf) sdp.eventPt else -1
        }
    }

    fun invite(addr: Address): Call? = synchronized(lock) {
        if (calls.size >= core.maxCalls) return null
        val account = core.defaultAccount
        val call = Call(core, true, addr.copy(), Sip.newCallId())
        calls.add(call)
        setCallState(call, Call.State.OutgoingInit, "Starting outgoing call")
        later { sendInvite(call, addr.copy(), account) }
        call
    }

    private fun sendInvite(call: Call, to: Address, account: Account?) {
        if (call.state != Call.State.OutgoingInit) return
        try {
            val routes = account?.params?.let { p -> p.routes.ifEmpty { listOfNotNull(p.server) } }.orEmpty()
            ensureStack(routes.firstOrNull()?.uri?.host ?: to.uri.host)
            val transport = transportOf(routes.firstOrNull()?.uri ?: to.uri)
            val identity = account?.params?.identity?.sip
                ?: Sip.addresses.createAddress("sip:anonymous@$localIp")
            val media = newMedia(call).also { call.media = it }
            val req = newRequest(Request.INVITE, to.uri.clone() as SipURI, identity, call.localTag, to.sip,
                call.callId, 1, transport)
            routes.forEach { req.addHeader(route(it)) }
            req.addHeader(contact(identity.uri.let { (it as? SipURI)?.user }, transport))
            req.setContent(SdpAudio.offer(localIp, media.port, core.audioPayloadTypes, core.useRfc2833ForDtmf),
                Sip.headers.createContentTypeHeader("application", "sdp"))
            call.inviteCt = provider!!.getNewClientTransaction(req).also { it.applicationData = Tx.Invite(call) }
            call.dialog = call.inviteCt!!.dialog
            call.inviteCt!!.sendRequest()
            setCallState(call, Call.State.OutgoingProgress, "Outgoing call in progress")
        } catch (e: Exception) {
            call.reason = Reason.IOError
            setCallState(call, Call.State.Error, "Cannot send INVITE: ${e.message}")
        }
    }

    private fun onInviteResponse(ev: ResponseEvent, ct: ClientTransaction, tx: Tx.Invite) {
        val r = ev.response
        val call = tx.call
        val code = r.statusCode
        when {
            code == 100 -> Unit
            code < 200 -> if (call.state == Call.State.OutgoingProgress || call.state == Call.State.OutgoingRinging) {
                call.provisional = true
                if (code == 183 && r.rawContent != null) {
                    startMedia(call, String(r.rawContent))
                    setCallState(call, Call.State.OutgoingEarlyMedia, "Early media")
                } else if (call.state != Call.State.OutgoingRinging) setCallState(call, Call.State.OutgoingRinging, "Remote ringing")
            }
            code < 300 -> {
                val dialog = ev.dialog ?: ct.dialog
                runCatching { dialog.sendAck(dialog.createAck((r.getHeader(CSeqHeader.NAME) as CSeqHeader).seqNumber)) }
                call.dialog = dialog
                if (call.state == Call.State.End || call.state == Call.State.Released) {
                    // Answered while being cancelled: the answer is acknowledged and closed.
                    runCatching { sendInDialog(call, Request.BYE) }
                } else if (call.state != Call.State.Connected && call.state != Call.State.StreamsRunning) {
                    startMedia(call, r.rawContent?.let { String(it) })
                    setCallState(call, Call.State.Connected, "Connected")
                    setCallState(call, Call.State.StreamsRunning, "Streams running")
                }
            }
            (code == 401 || code == 407) && answerChallenge(ev, ct, tx) -> Unit
            call.state == Call.State.End || call.state == Call.State.Released -> Unit
            else -> {
                call.reason = reasonOf(code)
                setCallState(call, Call.State.Error, "$code ${r.reasonPhrase}")
            }
        }
    }

    private fun reasonOf(code: Int): Reason = when (code) {
        486, 600 -> Reason.Busy
        603 -> Reason.Declined
        404, 484, 604 -> Reason.NotFound
        408, 480, 487 -> Reason.NotAnswered
        else -> Reason.Unknown
    }

    private fun sendInDialog(call: Call, method: String, tx: Tx = Tx.Other): ClientTransaction? {
        val d = call.dialog ?: return null
        val req = d.createRequest(method)
        val ct = provider!!.getNewClientTransaction(req)
        ct.applicationData = tx
        d.sendRequest(ct)
        return ct
    }

    fun accept(call: Call): Int = synchronized(lock) {
        val st = call.inviteSt
        if (call.outgoing || call.accepted || call.state != Call.State.IncomingReceived || st == null) return -1
        runCatching {
            val ok = Sip.messages.createResponse(Response.OK, st.request)
            (ok.getHeader(ToHeader.NAME) as ToHeader).tag = call.localTag
            ok.addHeader(contact(null, transportOf(st.request.requestURI as SipURI)))
            ok.setContent(call.answerSdp, Sip.headers.createContentTypeHeader("application", "sdp"))
            st.sendResponse(ok)
            call.accepted = true
            call.dialog = st.dialog
            0
        }.getOrDefault(-1)
    }

    fun terminate(call: Call): Int = synchronized(lock) {
        when (call.state) {
            Call.State.End, Call.State.Released, Call.State.Error -> return 0
            Call.State.Idle, Call.State.OutgoingInit -> Unit
            Call.State.OutgoingProgress, Call.State.OutgoingRinging, Call.State.OutgoingEarlyMedia ->
                runCatching { call.inviteCt?.let { provider!!.getNewClientTransaction(it.createCancel()).sendRequest() } }
            Call.State.IncomingReceived -> if (call.accepted) {
                runCatching { sendInDialog(call, Request.BYE) }
            } else {
                call.reason = Reason.Declined
                runCatching { respond(call.inviteSt!!, call.inviteSt!!.request, Response.DECLINE, call.localTag) }
            }
            Call.State.Connected, Call.State.StreamsRunning -> runCatching { sendInDialog(call, Request.BYE) }
        }
        setCallState(call, Call.State.End, "Call terminated")
        0
    }

    /** REFER on [call]'s dialog; waits for its final answer (outside the lock): 0 on 2xx. */
    fun refer(call: Call, to: Address, replaces: Call?): Int {
        val result = CompletableFuture<Int>()
        synchronized(lock) {
            if (call.state != Call.State.Connected && call.state != Call.State.StreamsRunning) return -1
            try {
                val d = call.dialog ?: return -1
                val target = to.uri.clone() as SipURI
                if (replaces != null) {
                    val rd = replaces.dialog ?: return -1
                    val value = "${rd.callId.callId};to-tag=${rd.remoteTag};from-tag=${rd.localTag}"
                    target.setHeader("Replaces", value.replace("%", "%25").replace(";", "%3B").replace("=", "%3D").replace("@", "%40"))
                }
                val req = d.createRequest(Request.REFER)
                req.addHeader(Sip.headers.createReferToHeader(Sip.addresses.createAddress(target)))
                req.addHeader(contact(null, transportOf(d.remoteTarget.uri as SipURI)))
                val ct = provider!!.getNewClientTransaction(req)
                ct.applicationData = Tx.Refer(call, result)
                d.sendRequest(ct)
            } catch (e: Exception) {
                return -1
            }
        }
        // Unlike liblinphone, whose transfer returns once the REFER is sent and reports progress
        // through callbacks, this call blocks for up to REFER_WAIT_MS waiting for the REFER's
        // final answer, and a timeout counts as 408, which makes it return -1.
        val code = runCatching { result.get(REFER_WAIT_MS, TimeUnit.MILLISECONDS) }.getOrDefault(408)
        return if (code in 200..299) 0 else -1
    }

    private fun respond(st: ServerTransaction, request: Request, code: Int, toTag: String? = null) {
        val r = Sip.messages.createResponse(code, request)
        if (toTag != null) (r.getHeader(ToHeader.NAME) as ToHeader).tag = toTag
        st.sendResponse(r)
    }

    private fun onIncomingInvite(ev: RequestEvent, req: Request) {
        val p = provider!!
        val existing = callOf(req)
        val st = ev.serverTransaction ?: runCatching { p.getNewServerTransaction(req) }.getOrNull() ?: return
        // Unlike liblinphone, which applies a remote re-INVITE's new offer and reports states such
        // as PausedByRemote or UpdatedByRemote, this engine never reads the offer or changes the
        // call's state: a hold or codec change from the remote is not seen here.
        if (existing != null) {
            // A re-INVITE: the session is kept as it was answered.
            val ok = Sip.messages.createResponse(Response.OK, req)
            ok.addHeader(contact(null, transportOf(req.requestURI as SipURI)))
            (existing.answerSdp ?: existing.media?.let { SdpAudio.offer(localIp, it.port, core.audioPayloadTypes, core.useRfc2833ForDtmf) })
                ?.let { ok.setContent(it, Sip.headers.createContentTypeHeader("application", "sdp")) }
            st.sendResponse(ok)
            return
        }
        if (calls.size >= core.maxCalls) { respond(st, req, Response.BUSY_HERE); return }
        val offer = SdpAudio.parse(req.rawContent?.let { String(it) })
        val from = (req.getHeader(FromHeader.NAME) as FromHeader).address
        val call = Call(core, false, Address(from.clone() as javax.sip.address.Address),
            (req.getHeader(CallIdHeader.NAME) as CallIdHeader).callId)
        val media = newMedia(call)
        val answer = offer?.let { SdpAudio.answer(localIp, media.port, it, core.audioPayloadTypes, core.useRfc2833ForDtmf) }
        // An INVITE without an SDP body also ends here with 488, because answer is null when there
        // is no offer. liblinphone instead accepts such a delayed-offer INVITE and puts its own
        // offer in the answer.
        if (answer == null) {
            media.close()
            respond(st, req, Response.NOT_ACCEPTABLE_HERE)
            return
        }
        call.media = media
        call.answerSdp = answer
        call.inviteSt = st
        startMedia(call, String(req.rawContent))
        val ringing = Sip.messages.createResponse(Response.RINGING, req)
        (ringing.getHeader(ToHeader.NAME) as ToHeader).tag = call.localTag
        ringing.addHeader(contact(null, transportOf(req.requestURI as SipURI)))
        st.sendResponse(ringing)
        call.dialog = st.dialog
        calls.add(call)
        setCallState(call, Call.State.IncomingReceived, "Incoming call")
    }

    // ---- SipListener --------------------------------------------------------------------------

    override fun processRequest(ev: RequestEvent) = synchronized(lock) {
        val req = ev.request
        val p = provider ?: return
        runCatching {
            if (req.method == Request.INVITE) return@runCatching onIncomingInvite(ev, req)
            if (req.method == Request.ACK) {
                val call = callOf(req) ?: return@runCatching
                if (!call.outgoing && call.accepted && call.state == Call.State.IncomingReceived) {
                    setCallState(call, Call.State.Connected, "Connected")
                    setCallState(call, Call.State.StreamsRunning, "Streams running")
                }
                return@runCatching
            }
            val st = ev.serverTransaction ?: p.getNewServerTransaction(req)
            val call = callOf(req)
            when (req.method) {
                Request.BYE -> {
                    respond(st, req, Response.OK)
                    if (call != null) setCallState(call, Call.State.End, "Call ended by the remote")
                }
                Request.CANCEL -> {
                    respond(st, req, Response.OK)
                    if (call != null && !call.outgoing && call.state == Call.State.IncomingReceived && !call.accepted) {
                        call.inviteSt?.let { runCatching { respond(it, it.request, Response.REQUEST_TERMINATED, call.localTag) } }
                        call.reason = Reason.NotAnswered
                        setCallState(call, Call.State.End, "Call cancelled by the caller")
                    }
                }
                Request.INFO -> {
                    respond(st, req, if (call == null) Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST else Response.OK)
                    val key = infoKey(req)
                    if (call != null && key != null && core.useInfoForDtmf) core.fire { it.onDtmfReceived(core, call, key.code) }
                }
                Request.NOTIFY -> {
                    respond(st, req, if (call == null) Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST else Response.OK)
                    // The transfer's result (message/sipfrag): once the new call is answered the
                    // transferred call is ended, as after any completed transfer.
                    val frag = req.rawContent?.let { String(it) }?.trim().orEmpty()
                    val code = Regex("^SIP/2\\.0 (\\d{3})").find(frag)?.groupValues?.get(1)?.toInt() ?: 0
                    if (call != null && code in 200..299 &&
                        (call.state == Call.State.Connected || call.state == Call.State.StreamsRunning)) {
                        runCatching { sendInDialog(call, Request.BYE) }
                        setCallState(call, Call.State.End, "Call transferred")
                    }
                }
                Request.OPTIONS -> respond(st, req, Response.OK)
                else -> respond(st, req, Response.NOT_IMPLEMENTED)
            }
        }
        Unit
    }

    /** The key of an INFO: application/dtmf-relay "Signal=1" or application/dtmf "1". */
    private fun infoKey(req: Request): Char? {
        val type = req.getHeader(ContentTypeHeader.NAME) as? ContentTypeHeader ?: return null
        val body = req.rawContent?.let { String(it) } ?: return null
        val key = when (type.contentSubType.lowercase()) {
            "dtmf-relay" -> Regex("(?im)^\\s*Signal\\s*=\\s*(\\S+)").find(body)?.groupValues?.get(1)
            "dtmf" -> body.trim()
            else -> null
        } ?: return null
        return key.toIntOrNull()?.takeIf { it in 10..15 }?.let { "*#ABCD"[it - 10] }
            ?: key.firstOrNull()?.uppercaseChar()?.takeIf { it in "0123456789*#ABCD" }
    }

    override fun processResponse(ev: ResponseEvent) = synchronized(lock) {
        val ct = ev.clientTransaction ?: return
        val tx = ct.applicationData as? Tx ?: return
        runCatching {
            when (tx) {
                is Tx.Register -> onRegisterResponse(ev, ct, tx)
                is Tx.Invite -> onInviteResponse(ev, ct, tx)
                is Tx.Refer -> if (ev.response.statusCode >= 200) tx.result.complete(ev.response.statusCode)
                Tx.Other -> Unit
            }
        }
        Unit
    }

    override fun processTimeout(ev: TimeoutEvent): Unit = synchronized(lock) {
        if (ev.isServerTransaction) {
            // The caller never acknowledged the answer.
            val call = calls.firstOrNull { it.inviteSt === ev.serverTransaction }
            if (call != null && call.state == Call.State.IncomingReceived) setCallState(call, Call.State.Error, "No ACK")
            return
        }
        when (val tx = ev.clientTransaction?.applicationData as? Tx) {
            is Tx.Register -> if (tx.expires > 0 && tx.account in core.accounts) setRegState(tx.account, RegistrationState.Failed, "Request timeout")
            is Tx.Invite -> if (tx.call.state != Call.State.End && tx.call.state != Call.State.Released) {
                tx.call.reason = Reason.NotAnswered
                setCallState(tx.call, Call.State.Error, "Request timeout")
            }
            is Tx.Refer -> tx.result.complete(408)
            else -> Unit
        }
    }

    override fun processIOException(ev: IOExceptionEvent) {}
    override fun processTransactionTerminated(ev: TransactionTerminatedEvent) {}
    override fun processDialogTerminated(ev: DialogTerminatedEvent) {}

    fun shutdown() {
        synchronized(lock) {
            calls.toList().forEach { terminate(it) }
            core.accounts.forEach { it.refresh?.cancel(false) }
        }
        core.clearAccounts()
        // The last BYE and REGISTER get a moment to go out before the stack closes.
        runCatching { thread.schedule({ synchronized(lock) { stopStack() }; thread.shutdown() }, 1, TimeUnit.SECONDS) }
    }

    private companion object {
        const val TICK_MS = 20L
        const val REFER_WAIT_MS = 5_000L
    }
}
