package com.mp.nexusautodialer.domain

/**
 * Come usi una linea nella campagna: ruolo (uscente / entrante) e ritmo (chiamate contemporanee e
 * peso nella distribuzione tra più linee).
 */
data class LineUse(
    val outgoing: Boolean = false,
    val incoming: Boolean = false,
    val weight: Int = 1,
    val maxParallel: Int = 1,
)
