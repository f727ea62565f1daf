/*
 * A named check result; it blocks by default and has an empty hint.
 */
package com.mp.nexusautodialer.domain

data class PreflightItem(
    val label: String,
    val ok: Boolean,
    val blocking: Boolean = true,
    val hint: String = "",
)
