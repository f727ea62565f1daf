/*
 * Builds a SipCompatTester on the SIP runtime for the activity's current lineId and suspends until
 * its run returns a CompatReport.
 */
package com.mp.nexusautodialer.ui

import com.mp.nexusautodialer.data.PromptStore
import com.mp.nexusautodialer.domain.CompatReport
import com.mp.nexusautodialer.domain.SipAccount
import com.mp.nexusautodialer.domain.SipCompatTester
import com.mp.nexusautodialer.telecom.SipRuntime

// Esegue il test di compatibilità SIP sulla linea dell'activity
internal suspend fun runCompatTest(activity: SipActivity, account: SipAccount, number: String, transferTarget: String, refer: Boolean, prompts: PromptStore): CompatReport {
    // The lambda hands prompt-kind lookups to PromptStore.path, leaving the tester to resolve the
    // files itself.
    return SipCompatTester(SipRuntime.get(activity, activity.lineId), { kind -> prompts.path(kind) })
        .run(account, number, transferTarget, refer)
}
