/*
 * Mutable per-contact state: attempts made and the earliest time to try again.
 */
package com.mp.nexusautodialer.domain

class QueueItem(
    val contact: Contact,
    var attempts: Int = 0,
    var notBeforeMs: Long = 0L,
)
