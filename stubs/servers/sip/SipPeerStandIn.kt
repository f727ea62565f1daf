/*
 * Stand-in for the SIP provider the app's lines register with: a small SIP peer over JAIN-SIP on
 * 127.0.0.1 (UDP and TCP on one port). It
 *   - takes REGISTER with a digest challenge (realm "nexus") for its users, and keeps the bindings;
 *   - answers calls: number 180 rings for ever, a number that is a status code 300-699 (486, 404,
 *     603...) gets that answer, any other number is answered after a ring;
 *   - sends the keys [keys] on each answered call (either side placed it), as SIP INFO
 *     (application/dtmf-relay) or RFC 2833 telephone-event RTP packets, [keysAfterMs] after answer;
 *   - takes REFER (202, then a NOTIFY whose sipfrag follows the same number rules; with Replaces
 *     it hangs up the replaced call of its own), or refuses it (603) when [acceptRefer] is off;
 *   - places a call to a registered user (the app's line) with [call].
 * Everything it sees is printed and kept in [events] ("REGISTER 1001", "ANSWERED 200", "REFER sip:..").
 * By hand: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=com.mp.nexusautodialer.stubs.sip.SipPeerStandIn -Dexec.arguments=PORT[,USER:PASSWORD,...]
 * then point the line's SIP domain at 127.0.0.1:PORT. Lines on stdin: "call USER", "keys DIGITS [info|rfc2833]",
 * "refer on|off", "quit".
 */
package com.mp.nexusautodialer.stubs.sip

import java.io.Closeable
import java.io.PrintStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.sip.ClientTransaction
import javax.sip.Dialog
import javax.sip.DialogTerminatedEvent
import javax.sip.IOExceptionEvent
import javax.sip.ListeningPoint
import javax.sip.RequestEvent
import javax.sip.ResponseEvent
import javax.sip.ServerTransaction
import javax.sip.SipFactory
import javax.sip.SipListener
import javax.sip.SipProvider
import javax.sip.SipStack
import javax.sip.TimeoutEvent
import javax.sip.TransactionTerminatedEvent
import javax.sip.address.SipURI
import javax.sip.header.AuthorizationHeader
import javax.sip.header.CSeqHeader
import javax.sip.header.CallIdHeader
import javax.sip.header.ContactHeader
import javax.sip.header.ExpiresHeader
import javax.sip.header.FromHeader
import javax.sip.header.ReferToHeader
import javax.sip.header.ToHeader
import javax.sip.message.Request
import javax.sip.message.Response
import kotlin.random.Random
import org.linphone.core.QuietSipLog

class SipPeerStandIn(
    private val users: Map<String, String>,
    private val out: PrintStream = System.out,
) : SipListener, Closeable {
    enum class KeyMode { INFO, RFC2833 }

    /** Keys sent on each answered call; blank sends none. */
    @Volatile var keys = "1"
    @Volatile var keyMode = KeyMode.INFO
    @Volatile var keysAfterMs = 1_500L
    @Volatile var acceptRefer = true

    /** What the peer saw, in order. */
    val events = CopyOnWriteArrayList<String>()
    /** Registered contacts by user. */
    val bindings = ConcurrentHashMap<String, String>()

    private val sip = SipFactory.getInstance().apply { pathName = "gov.nist" }
    private val af = sip.createAddressFactory()
    private val hf = sip.createHeaderFactory()
    private val mf = sip.createMessageFactory()
    private val nonces: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "sip-peer").apply { isDaemon = true } }
    private lateinit var stack: SipStack
    private lateinit var provider: SipProvider
    var port = 0
        private set

    /** One call of the peer, by Call-ID. */
    private class Leg(val user: String, val rtp: DatagramSocket) {
        var dialog: Dialog? = null
        var invite: ServerTransaction? = null
        var tag = ""
        var remoteRtp: InetSocketAddress? = null
        var eventPt = -1
    }
    private val legs = ConcurrentHashMap<String, Leg>()

    fun start(port: Int = 0): SipPeerStandIn {
        this.port = if (port > 0) port else ServerSocket(0, 1, InetAddress.getByName(HOST)).use { it.localPort }
        stack = sip.createSipStack(Properties().apply {
            setProperty("javax.sip.STACK_NAME", "sip-peer-${this@SipPeerStandIn.port}")
            setProperty("gov.nist.javax.sip.STACK_LOGGER", QuietSipLog::class.java.name)
            setProperty("gov.nist.javax.sip.SERVER_LOGGER", QuietSipLog::class.java.name)
        })
        val udp = stack.createListeningPoint(HOST, this.port, ListeningPoint.UDP)
        val tcp = stack.createListeningPoint(HOST, this.port, ListeningPoint.TCP)
        provider = stack.createSipProvider(udp).apply { addListeningPoint(tcp); addSipListener(this@SipPeerStandIn) }
        stack.start()
        out.println("SIP peer on $HOST:${this.port} (udp, tcp), realm $REALM, users ${users.keys}")
        return this
    }

    override fun close() {
        timer.shutdownNow()
        legs.values.forEach { it.rtp.close() }
        runCatching { stack.stop() }
    }

    private fun log(e: String) { events.add(e); out.println("sip-peer: $e"); synchronized(events) { (events as Object).notifyAll() } }

    /** The first event starting with [prefix] within [timeoutMs], or null. */
    fun await(prefix: String, timeoutMs: Long = 10_000): String? {
        val end = System.currentTimeMillis() + timeoutMs
        synchronized(events) {
            while (true) {
                events.firstOrNull { it.startsWith(prefix) }?.let { return it }
                val left = end - System.currentTimeMillis()
                if (left <= 0) return null
                (events as Object).wait(left)
            }
        }
    }

    // ---- requests -----------------------------------------------------------------------------

    override fun processRequest(ev: RequestEvent) {
        val req = ev.request
        if (req.method == Request.ACK) return onAck(req)
        // Only REGISTER is challenged in this stub. INVITE, BYE, REFER and the rest are taken
        // without a digest, whereas a real provider may also challenge them with 401 or 407.
        val st = ev.serverTransaction ?: runCatching { provider.getNewServerTransaction(req) }.getOrNull() ?: return
        runCatching {
            when (req.method) {
                Request.REGISTER -> onRegister(st, req)
                Request.INVITE -> onInvite(st, req)
                Request.CANCEL -> {
                    respond(st, req, Response.OK)
                    legs.remove(callId(req))?.let { leg ->
                        leg.invite?.let { respond(it, it.request, Response.REQUEST_TERMINATED, leg.tag) }
                        leg.rtp.close()
                        log("CANCEL ${leg.user}")
                    }
                }
                Request.BYE -> {
                    respond(st, req, Response.OK)
                    legs.remove(callId(req))?.let { it.rtp.close(); log("BYE ${it.user}") }
                }
                Request.REFER -> onRefer(st, req)
                // INFO, NOTIFY and OPTIONS get a bare 200 whatever they carry, and nothing of
                // their content goes into events. So keys the app sends by INFO are not seen here.
                Request.INFO, Request.NOTIFY, Request.OPTIONS -> respond(st, req, Response.OK)
                else -> respond(st, req, Response.NOT_IMPLEMENTED)
            }
        }.onFailure { out.println("sip-peer: ${req.method} failed: $it") }
    }

    private fun onRegister(st: ServerTransaction, req: Request) {
        val user = ((req.getHeader(ToHeader.NAME) as ToHeader).address.uri as SipURI).user
        val authz = req.getHeader(AuthorizationHeader.NAME) as? AuthorizationHeader
        if (authz == null || !digestOk(req, authz)) {
            val challenge = mf.createResponse(Response.UNAUTHORIZED, req)
            val nonce = java.lang.Long.toHexString(Random.nextLong()) + java.lang.Long.toHexString(Random.nextLong())
            nonces.add(nonce)
            challenge.addHeader(hf.createWWWAuthenticateHeader("Digest").apply {
                realm = REALM; this.nonce = nonce; algorithm = "MD5"; qop = "auth"
            })
            st.sendResponse(challenge)
            if (authz != null) log("REGISTER-REFUSED ${authz.username}")
            return
        }
        val contact = req.getHeader(ContactHeader.NAME) as? ContactHeader
        // Any positive expiry is granted exactly as asked and echoed back. A registrar may instead
        // shorten it or answer 423. The binding is also never dropped when the interval runs out,
        // only by a REGISTER with expiry 0 for the same contact.
        val expires = contact?.expires?.takeIf { it >= 0 } ?: (req.getHeader(ExpiresHeader.NAME) as? ExpiresHeader)?.expires ?: 3600
        val ok = mf.createResponse(Response.OK, req)
        if (contact != null && expires > 0) {
            bindings[user] = contact.address.uri.toString()
            ok.addHeader((contact.clone() as ContactHeader).apply { this.expires = expires })
            ok.addHeader(hf.createExpiresHeader(expires))
            log("REGISTER $user ${contact.address.uri} $expires")
        } else {
            if (contact != null && bindings[user] == contact.address.uri.toString()) bindings.remove(user)
            log("UNREGISTER $user")
        }
        st.sendResponse(ok)
    }

    /** RFC 2617 digest (MD5, qop auth or none) over a nonce this peer gave and a known user's password. */
    private fun digestOk(req: Request, a: AuthorizationHeader): Boolean {
        val password = users[a.username] ?: return false
        // A nonce stays good for as long as the peer runs. Nonce count and cnonce are not compared
        // with earlier requests, and no stale challenge is ever sent. A registrar usually retires
        // nonces, as RFC 2617 allows.
        if (a.nonce !in nonces || a.realm != REALM) return false
        val ha1 = md5("${a.username}:${a.realm}:$password")
        val ha2 = md5("${req.method}:${a.uri}")
        val expected = if (a.qop.isNullOrEmpty()) md5("$ha1:${a.nonce}:$ha2")
            else md5("$ha1:${a.nonce}:${"%08x".format(a.nonceCount)}:${a.cNonce}:${a.qop}:$ha2")
        return expected.equals(a.response, ignoreCase = true)
    }

    private fun md5(s: String) = java.security.MessageDigest.getInstance("MD5").digest(s.toByteArray())
        .joinToString("") { "%02x".format(it) }

    private fun onInvite(st: ServerTransaction, req: Request) {
        val id = callId(req)
        val known = legs[id]
        if (known != null) { // re-INVITE: same answer
            st.sendResponse(answer(req, Response.OK, known))
            return
        }
        // Unlike a real provider, the call is not routed anywhere and the user need not be
        // registered. A three-digit user from 180 to 699 picks the outcome: "180" rings with no
        // end, and "486" gets 486 after RING_MS (300 ms). Any other user, such as "200" or
        // "5551234", is answered with 200 after 300 ms.
        val user = (req.requestURI as SipURI).user.orEmpty()
        log("INVITE $user")
        val leg = Leg(user, DatagramSocket(InetSocketAddress(HOST, 0)))
        leg.tag = java.lang.Long.toHexString(Random.nextLong() and Long.MAX_VALUE)
        leg.invite = st
        val sdp = Sdp.parse(req.rawContent)
        // Only offers with PCMU (0) or PCMA (8) among their audio formats are taken. Anything
        // else, or a body without c= and m=audio lines, gets 488 at once.
        if (sdp == null || sdp.codec < 0) {
            leg.rtp.close()
            respond(st, req, Response.NOT_ACCEPTABLE_HERE, leg.tag)
            return
        }
        leg.remoteRtp = sdp.address
        leg.eventPt = sdp.eventPt
        legs[id] = leg
        respond(st, req, Response.RINGING, leg.tag)
        val code = user.toIntOrNull()?.takeIf { user.length == 3 && it in 180..699 }
        when {
            code == 180 -> Unit
            code != null && code >= 300 -> timer.schedule({
                legs.remove(id)?.rtp?.close()
                runCatching { respond(st, req, code, leg.tag) }
                log("REFUSED $user $code")
            }, RING_MS, TimeUnit.MILLISECONDS)
            else -> timer.schedule({
                if (legs[id] === leg) runCatching {
                    val ok = answer(req, Response.OK, leg)
                    st.sendResponse(ok)
                    leg.dialog = st.dialog
                }
            }, RING_MS, TimeUnit.MILLISECONDS)
        }
    }

    private fun onAck(req: Request) {
        val leg = legs[callId(req)] ?: return
        log("ANSWERED ${leg.user}")
        sendKeysLater(leg)
    }

    private fun onRefer(st: ServerTransaction, req: Request) {
        val refer = req.getHeader(ReferToHeader.NAME) as ReferToHeader
        val target = refer.address.uri as SipURI
        val leg = legs[callId(req)]
        if (!acceptRefer || leg == null) {
            respond(st, req, Response.DECLINE)
            log("REFER-REFUSED ${target.user}@${target.host}")
            return
        }
        val replaces = target.getHeader("Replaces")?.let { URLDecoder.decode(it, "UTF-8") }
        log("REFER sip:${target.user}@${target.host}:${target.port}" + if (replaces != null) " replaces" else "")
        respond(st, req, Response.ACCEPTED)
        // No call is placed to the transfer target. The sipfrag result comes from the target user
        // alone: "486" gives "SIP/2.0 486 Refused", and any other user gives "SIP/2.0 200 OK".
        // Only this one final NOTIFY is sent, with no interim 100 Trying.
        val code = target.user?.toIntOrNull()?.takeIf { target.user.length == 3 && it in 300..699 } ?: 200
        val phrase = if (code == 200) "OK" else "Refused"
        val dialog = st.dialog ?: leg.dialog ?: return
        timer.schedule({
            runCatching {
                val notify = dialog.createRequest(Request.NOTIFY)
                notify.addHeader(hf.createEventHeader("refer"))
                notify.addHeader(hf.createSubscriptionStateHeader("terminated;reason=noresource"))
                notify.setContent("SIP/2.0 $code $phrase\r\n", hf.createContentTypeHeader("message", "sipfrag;version=2.0"))
                dialog.sendRequest(provider.getNewClientTransaction(notify))
                log("NOTIFY $code")
                // The transferee's INVITE with Replaces takes over the replaced call, which ends.
                if (code == 200 && replaces != null) {
                    legs.remove(replaces.substringBefore(';'))?.let { other ->
                        other.dialog?.let { d -> d.sendRequest(provider.getNewClientTransaction(d.createRequest(Request.BYE))) }
                        other.rtp.close()
                        log("REPLACED ${other.user}")
                    }
                }
            }.onFailure { out.println("sip-peer: NOTIFY failed: $it") }
        }, 100, TimeUnit.MILLISECONDS)
    }

    // ---- calls placed by the peer -------------------------------------------------------------

    /** Calls [user]'s registered contact (the app's line); false when [user] is not registered. */
    fun call(user: String): Boolean {
        val contact = bindings[user] ?: return false
        val target = af.createURI(contact) as SipURI
        val transport = target.transportParam ?: "udp"
        val leg = Leg(user, DatagramSocket(InetSocketAddress(HOST, 0)))
        val id = provider.newCallId.callId
        leg.tag = java.lang.Long.toHexString(Random.nextLong() and Long.MAX_VALUE)
        val from = af.createAddress("sip:peer@$HOST:$port")
        val to = af.createAddress("sip:$user@$HOST:$port")
        val req = mf.createRequest(target, Request.INVITE, hf.createCallIdHeader(id), hf.createCSeqHeader(1L, Request.INVITE),
            hf.createFromHeader(from, leg.tag), hf.createToHeader(to, null),
            listOf(hf.createViaHeader(HOST, port, transport, null)), hf.createMaxForwardsHeader(70))
        req.addHeader(contactHeader(transport))
        req.setContent(Sdp.body(leg.rtp.localPort), hf.createContentTypeHeader("application", "sdp"))
        legs[id] = leg
        val ct = provider.getNewClientTransaction(req)
        ct.applicationData = leg
        ct.sendRequest()
        log("CALL $user")
        return true
    }

    override fun processResponse(ev: ResponseEvent) {
        val ct = ev.clientTransaction ?: return
        val leg = ct.applicationData as? Leg ?: return
        val r = ev.response
        if ((r.getHeader(CSeqHeader.NAME) as CSeqHeader).method != Request.INVITE || r.statusCode < 200) return
        if (r.statusCode >= 300) {
            legs.remove(callId(r))?.rtp?.close()
            log("CALL-REFUSED ${leg.user} ${r.statusCode}")
            return
        }
        val dialog = ev.dialog ?: ct.dialog
        runCatching { dialog.sendAck(dialog.createAck((r.getHeader(CSeqHeader.NAME) as CSeqHeader).seqNumber)) }
        if (leg.dialog != null) return
        leg.dialog = dialog
        Sdp.parse(r.rawContent)?.let { leg.remoteRtp = it.address; leg.eventPt = it.eventPt }
        log("CALL-ANSWERED ${leg.user}")
        sendKeysLater(leg)
    }

    // ---- keys ---------------------------------------------------------------------------------

    private fun sendKeysLater(leg: Leg) {
        val digits = keys
        val mode = keyMode
        if (digits.isBlank()) return
        timer.schedule({
            if (leg !in legs.values) return@schedule
            val info = mode == KeyMode.INFO || leg.eventPt < 0
            log("KEYS ${leg.user} $digits ${if (info) "INFO" else "RFC2833"}")
            runCatching { if (info) digits.forEach { sendInfo(leg, it) } else sendRfc2833(leg, digits) }
                .onFailure { if (leg in legs.values) out.println("sip-peer: keys failed: $it") }
        }, keysAfterMs, TimeUnit.MILLISECONDS)
    }

    private fun sendInfo(leg: Leg, key: Char) {
        val d = leg.dialog ?: return
        val info = d.createRequest(Request.INFO)
        info.setContent("Signal=$key\r\nDuration=160\r\n", hf.createContentTypeHeader("application", "dtmf-relay"))
        d.sendRequest(provider.getNewClientTransaction(info))
    }

    /** Each key as one telephone-event: three packets, then three end packets, one timestamp. */
    private fun sendRfc2833(leg: Leg, digits: String) {
        val to = leg.remoteRtp ?: return
        val ssrc = Random.nextInt()
        var seq = Random.nextInt(0, 30000)
        var ts = Random.nextInt(0, Int.MAX_VALUE / 2)
        for (key in digits) {
            val event = "0123456789*#ABCD".indexOf(key.uppercaseChar()).takeIf { it >= 0 } ?: continue
            for (i in 0 until 6) {
                val end = i >= 3
                val duration = 160 * (minOf(i, 3) + 1)
                val p = ByteArray(16)
                p[0] = 0x80.toByte()
                p[1] = ((if (i == 0) 0x80 else 0) or leg.eventPt).toByte()
                p[2] = (seq shr 8).toByte(); p[3] = seq.toByte(); seq++
                for (b in 0..3) p[4 + b] = (ts shr (24 - 8 * b)).toByte()
                for (b in 0..3) p[8 + b] = (ssrc shr (24 - 8 * b)).toByte()
                p[12] = event.toByte()
                // Every event is sent at volume 10 with a fixed 160-step duration increment. The
                // six packets carry durations 160, 320, 480 and 640, 640, 640, with the end bit on
                // the last three. This is shaped like a phone, not like any real caller's key
                // press length.
                p[13] = ((if (end) 0x80 else 0) or 10).toByte()
                p[14] = (duration shr 8).toByte(); p[15] = duration.toByte()
                leg.rtp.send(DatagramPacket(p, p.size, to))
                Thread.sleep(20)
            }
            ts += 1600
            Thread.sleep(200)
        }
    }

    // ---- helpers ------------------------------------------------------------------------------

    private fun callId(m: javax.sip.message.Message) = (m.getHeader(CallIdHeader.NAME) as CallIdHeader).callId

    private fun contactHeader(transport: String) = hf.createContactHeader(af.createAddress(
        af.createSipURI("peer", HOST).apply { port = this@SipPeerStandIn.port; if (transport != "udp") transportParam = transport }))

    private fun respond(st: ServerTransaction, req: Request, code: Int, tag: String? = null) {
        val r = mf.createResponse(code, req)
        if (tag != null) (r.getHeader(ToHeader.NAME) as ToHeader).tag = tag
        if (code < 300 && req.method == Request.INVITE) r.addHeader(contactHeader(transportOf(req)))
        st.sendResponse(r)
    }

    private fun answer(req: Request, code: Int, leg: Leg): Response {
        val ok = mf.createResponse(code, req)
        (ok.getHeader(ToHeader.NAME) as ToHeader).tag = leg.tag
        ok.addHeader(contactHeader(transportOf(req)))
        val offer = Sdp.parse(req.rawContent)
        ok.setContent(Sdp.body(leg.rtp.localPort, offer?.codec ?: 0, offer?.eventPt ?: -1), hf.createContentTypeHeader("application", "sdp"))
        return ok
    }

    private fun transportOf(req: Request): String =
        (req.getHeader(javax.sip.header.ViaHeader.NAME) as javax.sip.header.ViaHeader).transport.lowercase()

    /**
     * Timeouts, I/O errors and terminated transactions or dialogs are ignored here. A leg leaves
     * legs only through BYE, CANCEL, a refusal, REFER with Replaces or close.
     */
    override fun processTimeout(ev: TimeoutEvent) {}
    override fun processIOException(ev: IOExceptionEvent) {}
    override fun processTransactionTerminated(ev: TransactionTerminatedEvent) {}
    override fun processDialogTerminated(ev: DialogTerminatedEvent) {}

    /** The audio line of an SDP body: RTP address, a G.711 codec it offers, and telephone-event. */
    private class Sdp(val address: InetSocketAddress, val codec: Int, val eventPt: Int) {
        companion object {
            fun parse(raw: ByteArray?): Sdp? {
                val text = raw?.let { String(it) } ?: return null
                val ip = Regex("(?m)^c=IN IP4 (\\S+)").findAll(text).lastOrNull()?.groupValues?.get(1) ?: return null
                val m = Regex("(?m)^m=audio (\\d+) \\S+ ([\\d ]+)").find(text) ?: return null
                val formats = m.groupValues[2].trim().split(' ').mapNotNull { it.toIntOrNull() }
                val event = Regex("(?m)^a=rtpmap:(\\d+) telephone-event/").find(text)?.groupValues?.get(1)?.toInt() ?: -1
                return Sdp(InetSocketAddress(ip, m.groupValues[1].toInt()), formats.firstOrNull { it == 0 || it == 8 } ?: -1, event)
            }

            fun body(port: Int, codec: Int = -1, eventPt: Int = 101): String {
                val codecs = if (codec >= 0) listOf(codec) else listOf(0, 8)
                val pts = codecs + listOfNotNull(eventPt.takeIf { it >= 0 })
                return "v=0\r\no=peer 1 1 IN IP4 $HOST\r\ns=-\r\nc=IN IP4 $HOST\r\nt=0 0\r\n" +
                    "m=audio $port RTP/AVP ${pts.joinToString(" ")}\r\n" +
                    codecs.joinToString("") { "a=rtpmap:$it ${if (it == 0) "PCMU" else "PCMA"}/8000\r\n" } +
                    (if (eventPt >= 0) "a=rtpmap:$eventPt telephone-event/8000\r\na=fmtp:$eventPt 0-15\r\n" else "") +
                    "a=sendrecv\r\n"
            }
        }
    }

    companion object {
        const val HOST = "127.0.0.1"
        const val REALM = "nexus"
        private const val RING_MS = 300L

        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toIntOrNull() ?: 5060
            val users = args.drop(1).map { it.substringBefore(':') to it.substringAfter(':') }.toMap()
                .ifEmpty { mapOf("1001" to "secret") }
            val peer = SipPeerStandIn(users).start(port)
            System.`in`.bufferedReader().lineSequence().forEach { line ->
                val w = line.trim().split(Regex("\\s+"))
                when (w[0].lowercase()) {
                    "call" -> if (!peer.call(w.getOrElse(1) { "" })) println("not registered: ${w.getOrNull(1)}")
                    "keys" -> { peer.keys = w.getOrElse(1) { "" }; if (w.size > 2) peer.keyMode = KeyMode.valueOf(w[2].uppercase()) }
                    "refer" -> peer.acceptRefer = w.getOrNull(1) != "off"
                    "quit" -> { peer.close(); return }
                    "" -> Unit
                    else -> println("commands: call USER | keys DIGITS [info|rfc2833] | refer on|off | quit")
                }
            }
            Thread.currentThread().join()
        }
    }
}
