/*
 * Turns a prompt kind and its text into bytes; synthesis may suspend.
 */
package com.mp.nexusautodialer.domain

/**
 * Sorgente dei prompt vocali.
 */
interface PromptSource {
    val name: String
    suspend fun synthesize(kind: PromptKind, text: String): ByteArray
}
