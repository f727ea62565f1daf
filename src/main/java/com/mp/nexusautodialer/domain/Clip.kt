package com.mp.nexusautodialer.domain

/** Un audio della libreria: id stabile, nome mostrato e durata in millisecondi. */
data class Clip(
    val id: String,
    val name: String,
    val durationMs: Long,
)
