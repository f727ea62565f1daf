/*
 * Labels why an outbound call leg ended, covering busy, rejection, either side hanging up, and
 * errors.
 */
package com.mp.nexusautodialer.domain

/** Why an outbound leg ended. */
enum class DisconnectReason {
    BUSY,
    REJECTED,
    REMOTE,     // the other side hung up
    LOCAL,      // we hung up
    MISSED,
    ERROR,
    OTHER,
}
