/*
 * Suspends while SipRegistrar.registerWithFallback registers the account on the SIP runtime
 * selected by the activity's lineId, returning its report.
 */
package com.mp.nexusautodialer.ui

import com.mp.nexusautodialer.domain.RegistrationReport
import com.mp.nexusautodialer.domain.SipAccount
import com.mp.nexusautodialer.domain.SipRegistrar
import com.mp.nexusautodialer.telecom.SipRuntime

internal suspend fun testRegistration(activity: SipActivity, account: SipAccount): RegistrationReport =
    SipRegistrar.registerWithFallback(SipRuntime.get(activity, activity.lineId), account)
