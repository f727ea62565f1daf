/*
 * A plain snapshot of campaign state that Preflight.check reads.
 */
package com.mp.nexusautodialer.domain

/**
 * Fields for the unused dial mode keep their false defaults, and sipRegistered stays null until
 * checked.
 */
data class PreflightInput(
    val mode: DialMode,
    val consentConfirmed: Boolean,
    val contacts: Int,
    // modalità CELLULAR
    val isDefaultDialer: Boolean = false,
    val phonePermissions: Boolean = false,
    val simDetected: Boolean = false,
    // modalità SIP
    val sipAccountComplete: Boolean = false,
    val sipRegistered: Boolean? = null, // null = ancora sconosciuto
    val micPermission: Boolean = false,
    val menuPrompt: Boolean = false,
    val greetingPrompt: Boolean = false,
    val goodbyePrompt: Boolean = false,
    val keyTargets: Int = 0,
    // Compatibilità provider confermata col test (REFER + tasti 1/2).
    val sipVerified: Boolean = false,
)
