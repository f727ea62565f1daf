/*
 * Holds one detected SIM, with a display label built from its zero-based slot.
 */
package com.mp.nexusautodialer.telecom

import android.telecom.PhoneAccountHandle

data class SimInfo(
    val subscriptionId: Int,
    val slotIndex: Int,
    val displayName: String,
    val carrier: String,
    val isEmbedded: Boolean,
    val handle: PhoneAccountHandle?
) {
    /**
     * Slot 0, an eSIM named Work, gives "SIM 1 (eSIM) - Work".
     */
    val label: String get() = "SIM ${slotIndex + 1}${if (isEmbedded) " (eSIM)" else ""} - $displayName"
}
