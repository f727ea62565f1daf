package com.mp.nexusautodialer.domain

/**
 * Output di una [CallPlacer.place]. Le durate sono in secondi.
 */
data class CallResult(
    val outcome: CallOutcome,
    val ringSeconds: Int = 0,
    val talkSeconds: Int = 0,
    val note: String = ""
)
