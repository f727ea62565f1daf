/*
 * The dialer's states form a closed set, so an exhaustive when must handle every case.
 */
package com.mp.nexusautodialer.domain

sealed interface Progress {
    data class Dialing(val contact: Contact, val attempt: Int, val remaining: Int) : Progress
    /**
     * Each waiting state carries only its deadline, in milliseconds.
     */
    data class WaitingRetry(val untilMs: Long) : Progress
    data class WaitingWindow(val untilMs: Long) : Progress
    data class Pausing(val untilMs: Long) : Progress
    data object Finished : Progress
    data class Aborted(val reason: String) : Progress
}
