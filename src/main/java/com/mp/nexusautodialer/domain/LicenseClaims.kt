package com.mp.nexusautodialer.domain

/**
 * Claim della licenza.
 */
data class LicenseClaims(
    val app: String,
    val licenseId: String,
    val installId: String,
    val fingerprint: String,
    val seat: String,
    val expiresAt: Long,
    val offlineUntil: Long,
    val issuedAt: Long
)
