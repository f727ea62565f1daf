/*
 * Reports how an operator hand-off ended as a closed set of outcomes, so a when over it needs no
 * else branch; only Connected carries data.
 */
package com.mp.nexusautodialer.domain

sealed interface HandoffResult {
    /** The customer is connected; [destination] is who the customer is on with. */
    data class Connected(val destination: String, val handedOff: Boolean) : HandoffResult
    /** The customer hung up. */
    data object CustomerHungUp : HandoffResult
    /** No operator took the call. */
    data object NoOperator : HandoffResult

    /** The bridge could not be set up. */
    data object BridgeFailed : HandoffResult
}
