package com.mp.nexusautodialer.service

import com.mp.nexusautodialer.domain.CallPhase

/**
 * One row of the live call list, keyed by number in CampaignState.
 */
data class LiveCall(val number: String, val phase: CallPhase, val detail: String)
