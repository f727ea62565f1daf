package com.mp.nexusautodialer.domain

/**
 * Una voce del menu IVR.
 */
data class IvrTarget(
    val digit: Char,
    val label: String,
    val destination: String,
    val outcome: CallOutcome
)
