/*
 * Lists the device's active SIM subscriptions and picks one to place calls through. detect reads
 * them from SubscriptionManager, attaches a telecom PhoneAccountHandle to each through handleFor
 * and sorts them by slot. resolve runs detect again on every call. A SecurityException gives an
 * empty list or a null handle instead of propagating.
 */
package com.mp.nexusautodialer.telecom

import android.content.Context
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

class SimDetector(private val context: Context) {

    fun detect(): List<SimInfo> {
        val subMgr = context.getSystemService(SubscriptionManager::class.java) ?: return emptyList()
        // If the permission is missing or the platform returns null, the result is an empty list.
        val active = try { subMgr.activeSubscriptionInfoList } catch (e: SecurityException) { null } ?: return emptyList()
        return active.map { info ->
            SimInfo(
                subscriptionId = info.subscriptionId,
                slotIndex = info.simSlotIndex,
                displayName = info.displayName?.toString().orEmpty(),
                carrier = info.carrierName?.toString().orEmpty(),
                isEmbedded = info.isEmbedded,
                handle = handleFor(info.subscriptionId)
            )
        }.sortedBy { it.slotIndex }
    }

    // Preferred subscription, else the only SIM, else the default voice SIM, else the first one.
    fun resolve(preferredSubId: Int): SimInfo? {
        val all = detect()
        // Example: SIMs 3 and 5 sorted by slot, preferred id 7 absent. With two SIMs the default
        // voice id decides: 5 picks 5, any other value falls back to 3. An empty list yields null.
        return all.firstOrNull { it.subscriptionId == preferredSubId }
            ?: if (all.size == 1) all[0] else SubscriptionManager.getDefaultVoiceSubscriptionId().let { defaultSubId -> all.firstOrNull { it.subscriptionId == defaultSubId } } ?: all.firstOrNull()
    }

    // Falls back to matching call-capable accounts by id when the per-subscription lookup yields nothing.
    private fun handleFor(subId: Int): PhoneAccountHandle? = try {
        val tm = context.getSystemService(TelephonyManager::class.java)?.createForSubscriptionId(subId)
        tm?.phoneAccountHandle
    } catch (e: SecurityException) { null }
        ?: try {
            // This runs only when the per-subscription lookup gave null or was denied. It matches
            // the account whose id string equals the decimal subId.
            context.getSystemService(TelecomManager::class.java)
                ?.callCapablePhoneAccounts?.firstOrNull { it.id == subId.toString() }
        } catch (e: SecurityException) { null }
}
