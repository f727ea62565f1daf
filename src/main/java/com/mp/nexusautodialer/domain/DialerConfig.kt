/*
 * Bundles the dialer's settings as one immutable value with defaults, so callers can change single
 * fields through copy and keep the rest.
 */
package com.mp.nexusautodialer.domain

/**
 * Fields ending in Sec hold seconds, so the default retryDelaySec of 900 is fifteen minutes
 * between attempts.
 */
data class DialerConfig(
    val mode: DialMode = DialMode.CELLULAR,
    val operatorNumber: String = "",
    val maxAttempts: Int = 2,
    val retryDelaySec: Int = 900,
    val pauseBetweenCallsSec: Int = 10,
    val ringTimeoutSec: Int = 40,
    val operatorRingTimeoutSec: Int = 30,
    val window: AllowedWindow = AllowedWindow.default(),
    val simSubscriptionId: Int = -1,
    val maxParallel: Int = 0,
    val hideCallerId: Boolean = false,
)
