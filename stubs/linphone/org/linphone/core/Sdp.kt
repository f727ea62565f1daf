/*
 * Stand-in for the phone's SIP SDK (org.linphone.core), written from this app's callers
 * (telecom/LinphoneSipClient, SipRuntime) with only the members they use. Signalling is real SIP
 * over JAIN-SIP; audio devices (player, conference mixing, microphone) are stand-ins.
 */
package org.linphone.core

/** The audio part of an SDP body: where to send RTP and which payload types. */
internal data class SdpAudio(val ip: String, val port: Int, val formats: List<Int>, val rtpmap: Map<Int, String>) {
    /** Payload number of telephone-event (RFC 2833 keys), -1 when not offered. */
    val eventPt: Int get() = rtpmap.entries.firstOrNull { it.value.startsWith("telephone-event/", true) }?.key ?: -1

    companion object {
        private val STATIC = mapOf(0 to "PCMU/8000", 8 to "PCMA/8000", 9 to "G722/8000")

        fun parse(text: String?): SdpAudio? {
            if (text.isNullOrBlank()) return null
            var ip = ""; var port = -1; var formats = emptyList<Int>()
            val map = HashMap<Int, String>()
            for (line in text.lines().map { it.trim() }) when {
                line.startsWith("c=IN IP4 ") -> ip = line.substring(9).substringBefore('/')
                line.startsWith("m=audio ") -> line.split(' ').let { m ->
                    port = m.getOrNull(1)?.toIntOrNull() ?: -1
                    formats = m.drop(3).mapNotNull { it.toIntOrNull() }
                }
                line.startsWith("a=rtpmap:") -> line.substring(9).split(' ', limit = 2).let { a ->
                    a[0].toIntOrNull()?.let { pt -> map[pt] = a.getOrElse(1) { "" } }
                }
            }
            if (port < 0 || ip.isEmpty()) return null
            formats.forEach { pt -> STATIC[pt]?.let { map.putIfAbsent(pt, it) } }
            return SdpAudio(ip, port, formats, map)
        }

        fun body(ip: String, port: Int, payloads: List<Pair<Int, String>>): String = buildString {
            val id = System.currentTimeMillis()
            append("v=0\r\no=- $id $id IN IP4 $ip\r\ns=-\r\nc=IN IP4 $ip\r\nt=0 0\r\n")
            append("m=audio $port RTP/AVP ").append(payloads.joinToString(" ") { it.first.toString() }).append("\r\n")
            payloads.forEach { (pt, map) ->
                append("a=rtpmap:$pt $map\r\n")
                if (map.startsWith("telephone-event/")) append("a=fmtp:$pt 0-15\r\n")
            }
            append("a=sendrecv\r\n")
        }

        /** Offer of the enabled payload types; telephone-event only with RFC 2833 keys on. */
        fun offer(ip: String, port: Int, types: Array<PayloadType>, rfc2833: Boolean): String =
            body(ip, port, types.filter { it.enabled && (rfc2833 || !it.isEvent) }.map { it.number to it.rtpmap })

        /** Answer keeping the offer's numbers for the codecs enabled here; null when none is shared. */
        fun answer(ip: String, port: Int, offer: SdpAudio, types: Array<PayloadType>, rfc2833: Boolean): String? {
            val chosen = offer.formats.mapNotNull { pt ->
                val map = offer.rtpmap[pt] ?: return@mapNotNull null
                val type = types.firstOrNull { it.enabled && map.startsWith(it.mimeType + "/", ignoreCase = true) }
                    ?: return@mapNotNull null
                if (type.isEvent && !rfc2833) null else pt to map
            }
            if (chosen.none { !it.second.startsWith("telephone-event/", true) }) return null
            return body(ip, port, chosen)
        }

        private val PayloadType.isEvent: Boolean get() = mimeType.equals("telephone-event", true)
    }
}
