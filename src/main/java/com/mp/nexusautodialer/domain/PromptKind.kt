package com.mp.nexusautodialer.domain

/** Prompt vocali richiesti dall'IVR. */
enum class PromptKind { GREETING, MENU, GOODBYE, BUSY, HOLD }
