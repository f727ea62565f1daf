/*
 * Reduces a raw phone string to digits with an optional leading plus, or rejects it. Separators
 * are stripped, a "00" prefix becomes "+", and length is checked without the plus.
 */
package com.mp.nexusautodialer.domain

/**
 * Normalizzazione conservativa dei numeri: solo cifre più un eventuale '+'
 * iniziale. Niente inferenza del prefisso paese.
 */
object PhoneNumbers {

    /** Restituisce il numero normalizzato o null se scartabile. */
    fun normalize(raw: String): String? {
        // Spaces, dashes, dots, parentheses and slashes are removed, so "0039 (02) 123-456"
        // becomes "003902123456" and then "+3902123456".
        var s = raw.trim()
            .replace(Regex("""[\s\-.()/]"""), "")
        // "00" è equivalente a "+": normalizza all'E.164 canonico.
        if (s.startsWith("00")) s = "+" + s.substring(2)
        val hasPlus = s.startsWith("+")
        if (hasPlus) s = s.substring(1)
        // Any other character, including a second '+', makes the number unusable.
        if (s.isEmpty() || s.any { !it.isDigit() }) return null
        // Lunghezza ammessa: da 6 a 15 cifre.
        if (s.length !in 6..15) return null
        // The plus is re-added only after validation, so the 6–15 digit range never counts it.
        return if (hasPlus) "+$s" else s
    }
}
