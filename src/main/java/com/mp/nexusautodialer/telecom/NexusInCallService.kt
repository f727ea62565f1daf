/*
 * Hands every framework call to CallRegistry as it is added or removed. Only calls already ringing
 * when added bring up InCallActivity, launched as a new task.
 */
package com.mp.nexusautodialer.telecom

import android.content.Intent
import android.telecom.Call
import android.telecom.InCallService

import com.mp.nexusautodialer.ui.InCallActivity

/** Framework InCallService: tracks calls and shows the in-call screen for ringing ones. */
class NexusInCallService : InCallService() {

    override fun onCallAdded(call: Call) {
        CallRegistry.onAdded(call)
        if (call.details.state == Call.STATE_RINGING) {
            startActivity(
                Intent(this, InCallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    override fun onCallRemoved(call: Call) = CallRegistry.onRemoved(call)
}
