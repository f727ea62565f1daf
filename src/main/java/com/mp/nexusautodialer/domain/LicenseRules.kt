/*
 * Checks stored license claims against this install and the clock, and builds device codes and DER
 * signatures. evaluate returns the first failing state in a fixed order: missing claims, identity
 * mismatch, clock rollback, expiry, then an expired offline window. needsRefresh separately
 * decides when to contact the server.
 */
package com.mp.nexusautodialer.domain

/**
 * Valutazione offline della licenza. Il timestamp server viene usato per
 * rilevare clock rollback quando disponibile: se il telefono dice "ieri" ma
 * abbiamo appena parlato col server "oggi", l'orario del device e' falso.
 */
object LicenseRules {
    const val APP = "nexus-dialer"
    const val CLOCK_SKEW_MS = 5L * 60 * 1000
    const val REFRESH_AFTER_MS = 12L * 60 * 60 * 1000

    fun evaluate(
        claims: LicenseClaims?,
        installId: String,
        fingerprint: String,
        nowMs: Long,
        lastServerTimeMs: Long = 0
    ): LicenseState {
        if (claims == null) return LicenseState.Missing
        if (claims.app != APP || claims.installId != installId || !claims.fingerprint.equals(fingerprint, ignoreCase = true)) {
            return LicenseState.Invalid
        }
        val floor = maxOf(claims.issuedAt, lastServerTimeMs)
        // Allows five minutes of skew: with a floor of 1,000,000 ms and now at 600,000 ms, 900,000
        // is still below the floor, so the result is ClockRollback.
        if (nowMs + CLOCK_SKEW_MS < floor) return LicenseState.ClockRollback
        if (nowMs >= claims.expiresAt) return LicenseState.Expired(claims.expiresAt)
        if (nowMs >= claims.offlineUntil) return LicenseState.NeedsOnline(claims.offlineUntil)
        return LicenseState.Active(claims)
    }

    /**
     * Returns true when there are no claims, when twelve hours have passed since the last check,
     * or when the offline window closes within twelve hours.
     */
    fun needsRefresh(claims: LicenseClaims?, lastCheckMs: Long, nowMs: Long): Boolean =
        claims == null ||
            nowMs - lastCheckMs >= REFRESH_AFTER_MS ||
            nowMs + REFRESH_AFTER_MS >= claims.offlineUntil

    fun deviceCode(fingerprintHex: String): String {
        val h = fingerprintHex.take(16).uppercase()
        // For example, a fingerprint starting with abcd1234ef567890 yields
        // NXD-ABCD-1234-EF56-7890.
        return "NXD-" + h.chunked(4).joinToString("-")
    }

    /**
     * Converte una firma ECDSA raw (r||s, 64 byte) nel formato DER.
     */
    fun rawSignatureToDer(raw: ByteArray): ByteArray {
        require(raw.size == 64) { "firma non valida" }
        fun integer(bytes: ByteArray): ByteArray {
            // Rimuove gli zeri iniziali lasciando almeno un byte.
            var start = 0
            while (start < bytes.size - 1 && bytes[start] == 0.toByte()) start++
            var v = bytes.copyOfRange(start, bytes.size)
            // The 0x00 pad keeps the DER INTEGER positive. Each integer then takes at most 35
            // bytes and the sequence at most 70, so single-byte lengths always fit.
            if ((v[0].toInt() and 0x80) != 0) v = byteArrayOf(0) + v
            return byteArrayOf(0x02, v.size.toByte()) + v
        }
        val seq = integer(raw.copyOfRange(0, 32)) + integer(raw.copyOfRange(32, 64))
        return byteArrayOf(0x30, seq.size.toByte()) + seq
    }
}
