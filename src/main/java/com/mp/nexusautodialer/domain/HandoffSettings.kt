package com.mp.nexusautodialer.domain

/** Tunables for the operator hand-off. All timeouts in seconds. */
data class HandoffSettings(
    val mode: HandoffMode = HandoffMode.BRIDGE,
    val operatorRingSec: Int = 20,      // ring time per operator
    val queueWaitSec: Int = 90,         // total wait for an operator
    val referBusySec: Int = 180,
    val retryOperatorSec: Int = 45,     // delay before retrying an operator
)
