package com.mp.nexusautodialer.domain

/** Proprietà dell'audio WAV. */
data class WavInfo(
    val sampleRate: Int,
    val channels: Int,
    val bits: Int,
    val durationMs: Long,
)
