/*
 * Stand-in for the phone's SIP SDK (org.linphone.core), written from this app's callers
 * (telecom/LinphoneSipClient, SipRuntime) with only the members they use. Signalling is real SIP
 * over JAIN-SIP; audio devices (player, conference mixing, microphone) are stand-ins.
 */
package org.linphone.core

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.concurrent.thread

/**
 * A call's RTP port. Incoming packets carrying telephone-event (RFC 2833) are read as keys, one
 * per event (its repeats share a timestamp); in a conference every packet is relayed to the other
 * members. Audio itself is not decoded: the speaker is a device the stand-in does not have.
 */
internal class RtpStream(ip: String, private val onKey: (Char) -> Unit) {
    private val socket = DatagramSocket(InetSocketAddress(ip, 0))
    val port: Int get() = socket.localPort
    @Volatile var remote: InetSocketAddress? = null
    @Volatile var eventPt = -1
    @Volatile var peers: List<RtpStream> = emptyList()
    @Volatile private var closed = false
    private var lastEventTs = -1L

    init {
        thread(isDaemon = true, name = "rtp-$port") {
            val buf = ByteArray(2048)
            while (!closed) {
                val p = DatagramPacket(buf, buf.size)
                if (runCatching { socket.receive(p) }.isFailure) break
                handle(buf, p.length)
            }
        }
    }

    private fun handle(b: ByteArray, len: Int) {
        if (len < 12 || (b[0].toInt() shr 6) and 3 != 2) return
        peers.forEach { it.send(b, len) }
        val pt = b[1].toInt() and 0x7f
        if (pt != eventPt) return
        var off = 12 + 4 * (b[0].toInt() and 0x0f)
        if (b[0].toInt() and 0x10 != 0 && off + 4 <= len) off += 4 + 4 * (((b[off + 2].toInt() and 0xff) shl 8) or (b[off + 3].toInt() and 0xff))
        if (off + 4 > len) return
        val ts = (4..7).fold(0L) { acc, i -> (acc shl 8) or (b[i].toLong() and 0xff) }
        if (ts == lastEventTs) return
        lastEventTs = ts
        KEYS.getOrNull(b[off].toInt() and 0xff)?.let(onKey)
    }

    fun send(b: ByteArray, len: Int) {
        val to = remote ?: return
        runCatching { socket.send(DatagramPacket(b, len, to)) }
    }

    fun close() { closed = true; socket.close() }

    private companion object { const val KEYS = "0123456789*#ABCD" }
}
