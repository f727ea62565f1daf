/*
 * Builds and reads the canonical 44-byte PCM WAV header, with every multi-byte field
 * little-endian. header lays out a fixed RIFF, fmt and data sequence for a given payload length.
 * parse walks the RIFF chunks, takes channels, bits and rate from the fmt chunk, and stops at the
 * first data chunk to derive the duration. Both are stateless and independent of each other.
 */
package com.mp.nexusautodialer.domain

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Codec WAV minimale. */
object Wav {

    /** Header RIFF/WAVE PCM per `dataBytes` di audio. */
    fun header(
        dataBytes: Int,
        sampleRate: Int = 16000,
        channels: Int = 1,
        bits: Int = 16,
    ): ByteArray {
        // With the defaults, byteRate is 16000 * 1 * 16 / 8 = 32000 bytes per second, and
        // blockAlign is 2 bytes per frame.
        val byteRate = sampleRate * channels * bits / 8
        val blockAlign = channels * bits / 8
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray())
        // The RIFF size counts everything after its own 8 bytes: the 36 remaining header bytes
        // plus the audio.
        header.putInt(36 + dataBytes)
        header.put("WAVE".toByteArray())
        header.put("fmt ".toByteArray())
        // The fmt chunk body is 16 bytes, and format tag 1 marks uncompressed PCM.
        header.putInt(16)
        header.putShort(1)
        header.putShort(channels.toShort())
        header.putInt(sampleRate)
        header.putInt(byteRate)
        header.putShort(blockAlign.toShort())
        header.putShort(bits.toShort())
        header.put("data".toByteArray())
        header.putInt(dataBytes)
        return header.array()
    }

    /**
     * Legge i metadati di un file WAV, durata compresa.
     * Null se non è un WAV PCM valido.
     */
    fun parse(bytes: ByteArray): WavInfo? {
        // Anything shorter cannot hold the RIFF, fmt and data headers.
        if (bytes.size < 44) return null
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        fun tag(pos: Int) = String(bytes, pos, 4, Charsets.US_ASCII)
        if (tag(0) != "RIFF" || tag(8) != "WAVE") return null
        var pos = 12
        var fmt: Triple<Int, Int, Int>? = null
        var sampleRate = 0
        // Each chunk starts with a 4-byte id and a 4-byte length. Unknown chunks are skipped, and
        // a fmt chunk truncated below 24 bytes is ignored.
        while (pos + 8 <= bytes.size) {
            val id = tag(pos)
            val size = b.getInt(pos + 4)
            // A length with the top bit set reads as negative and is rejected.
            if (size < 0) return null
            when (id) {
                // Accetta solo PCM; canali e bit vengono verificati sul chunk data.
                "fmt " -> if (pos + 24 <= bytes.size) {
                    if (b.getShort(pos + 8) != 1.toShort()) return null
                    val ch = b.getShort(pos + 10).toInt()
                    val bits = b.getShort(pos + 22).toInt()
                    sampleRate = b.getInt(pos + 12)
                    fmt = Triple(ch, bits, 0)
                }
                "data" -> {
                    // A data chunk that comes before any fmt chunk yields null.
                    val f = fmt ?: return null
                    if (f.first !in 1..2 || f.second != 16 || sampleRate <= 0) return null
                    // This counts the bytes actually present after the data chunk's 8-byte header.
                    val available = (bytes.size - pos - 8).toLong()
                    // Se l'header è incoerente, accettiamo solo l'intervallo fisicamente presente.
                    val dataBytes = minOf(size.toLong(), available)
                    if (dataBytes <= 0) return null
                    // Bits are forced to 16, so each sample is 2 bytes. For example, 64000 bytes
                    // at 16000 Hz mono gives 64000*1000/32000 = 2000 ms.
                    val durationMs = dataBytes * 1000L / (sampleRate.toLong() * f.first * 2)
                    return WavInfo(sampleRate, f.first, f.second, durationMs)
                }
            }
            // I chunk RIFF sono allineati a due byte. Counted in Long, a length past the end of
            // the file ends the loop instead of wrapping the position negative.
            pos = (pos + 8L + size + (size and 1)).coerceAtMost(bytes.size.toLong()).toInt()
        }
        // Null is returned when the chunks run out without a data chunk.
        return null
    }
}
