/*
 * Selects whether outbound legs go over cellular, SIP, or a mix of both.
 */
package com.mp.nexusautodialer.domain

/** How the outbound call leg is placed. */
enum class DialMode {
    CELLULAR,   // cellular call over the SIM
    SIP,        // call over SIP
    MIXED,      // mix of cellular and SIP
}
