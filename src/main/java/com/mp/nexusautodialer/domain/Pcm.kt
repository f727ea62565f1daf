/*
 * Turns interleaved 16-bit PCM into mono at a target rate and packs mono samples into WAV bytes.
 * The output of toMono can feed toWavBytes, and both default to 16 kHz.
 */
package com.mp.nexusautodialer.domain

/**
 * Trasformazioni PCM 16-bit pure (nessuna dipendenza Android): mixdown a
 * mono e resampling lineare (16 kHz di default).
 */
object Pcm {

    /**
     * Interleaved → mono (media dei canali) + resampling lineare verso
     * [targetRate].
     */
    fun toMono(samples: ShortArray, channels: Int, rate: Int, targetRate: Int = 16000): ShortArray {
        // Zero channels or a non-positive rate throws IllegalArgumentException before any division
        // by them.
        require(channels >= 1 && rate > 0)
        // Integer division drops a trailing partial frame, so 5 stereo samples give 2 frames.
        val frames = samples.size / channels
        val mono = ShortArray(frames) { f ->
            var sum = 0
            // Int accumulation cannot overflow for Short samples, and the later division truncates
            // toward zero.
            for (c in 0 until channels) sum += samples[f * channels + c]
            (sum / channels).toShort()
        }
        // An unchanged rate or empty input returns the averaged frames as they are.
        if (rate == targetRate || frames == 0) return mono
        // The Long product avoids Int overflow; for example, 441 frames from 44100 to 16000 Hz
        // give 160.
        val outFrames = (frames.toLong() * targetRate / rate).toInt()
        val ratio = rate.toDouble() / targetRate
        return ShortArray(outFrames) { i ->
            val pos = i * ratio
            // Clamping keeps idx and next inside mono, so the last output frames repeat the final
            // sample instead of reading past it.
            val idx = pos.toInt().coerceAtMost(frames - 1)
            val next = (idx + 1).coerceAtMost(frames - 1)
            val frac = pos - idx
            (mono[idx] * (1 - frac) + mono[next] * frac).toInt().toShort()
        }
    }

    /** PCM mono 16-bit little-endian → WAV completo (header + dati). */
    fun toWavBytes(pcm: ShortArray, rate: Int = 16000): ByteArray {
        val data = ByteArray(pcm.size * 2)
        pcm.forEachIndexed { i, s ->
            data[i * 2] = (s.toInt() and 0xFF).toByte()
            data[i * 2 + 1] = (s.toInt() shr 8).toByte()
        }
        // The header is built from the data byte count and rate and placed before the samples.
        return Wav.header(data.size, rate) + data
    }
}
