/*
 * A weighted route whose semaphore caps how many holders run at once.
 */
package com.mp.nexusautodialer.domain

import kotlinx.coroutines.sync.Semaphore

class RouteLine(
    val id: String,
    val weight: Int,
    val capacity: Int,
    val placer: CallPlacer,
) {
    /**
     * A capacity of zero or less still gives one permit.
     */
    internal val permits = Semaphore(capacity.coerceAtLeast(1))
    @Volatile internal var started = 0L
}
