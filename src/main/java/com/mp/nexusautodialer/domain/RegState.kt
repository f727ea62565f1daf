package com.mp.nexusautodialer.domain

/** Stato della registrazione SIP. */
enum class RegState { NONE, PROGRESS, OK, FAILED }
