/*
 * Checks LicenseRules.evaluate, which turns licence claims into a LicenseState. It uses the
 * install id, the device fingerprint, the current time and a server time, and the assertions show
 * the order of its checks. It also checks needsRefresh, which says when claims must be fetched
 * again. The claims put the issue time, the offline limit and the expiry at rising times, so each
 * window can be crossed by moving one clock.
 */
package com.mp.nexusautodialer.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenseRulesTest {
    private val claims = LicenseClaims(app = LicenseRules.APP, licenseId = "L1", installId = "nxd-1",
        fingerprint = "ABCD", seat = "", expiresAt = 1_000_000_000, offlineUntil = 500_000_000,
        issuedAt = 100_000_000)

    /**
     * The fingerprint is passed as "abcd" against the claims' "ABCD" and still gives Active, so
     * that match ignores case.
     */
    private fun eval(c: LicenseClaims? = claims, now: Long = 200_000_000, server: Long = 0, inst: String = "nxd-1") =
        LicenseRules.evaluate(c, inst, "abcd", now, server)

    @Test
    fun `a licence for this install and device is active inside its windows`() {
        assertEquals(LicenseState.Active(claims), eval())
    }

    @Test
    fun `each failing rule gives its state, first failure first`() {
        assertEquals(LicenseState.Missing, eval(c = null))
        assertEquals(LicenseState.Invalid, eval(inst = "nxd-2"))
        assertEquals(LicenseState.Invalid, eval(c = claims.copy(app = "other")))
        // Five minutes of skew are allowed before the issue time or the last server time.
        val skew = LicenseRules.CLOCK_SKEW_MS
        // With issuedAt at 100_000_000, a now exactly CLOCK_SKEW_MS earlier is still Active, and
        // one millisecond more gives ClockRollback.
        assertEquals(LicenseState.Active(claims), eval(now = 100_000_000 - skew))
        assertEquals(LicenseState.ClockRollback, eval(now = 100_000_000 - skew - 1))
        // A server time more than the skew past now (200_000_000) is also ClockRollback.
        assertEquals(LicenseState.ClockRollback, eval(server = 200_000_000 + skew + 1))
        // Expiry is checked before the offline window.
        assertEquals(LicenseState.Expired(1_000_000_000), eval(now = 1_000_000_000))
        assertEquals(LicenseState.NeedsOnline(500_000_000), eval(now = 500_000_000))
    }

    @Test
    fun `refresh is due without claims, after twelve hours, or near the offline limit`() {
        val h12 = LicenseRules.REFRESH_AFTER_MS
        assertTrue(LicenseRules.needsRefresh(null, 0, 0))
        // A gap of REFRESH_AFTER_MS between the two times makes a refresh due, and one millisecond
        // less does not.
        assertFalse(LicenseRules.needsRefresh(claims, 200_000_000, 200_000_000 + h12 - 1))
        assertTrue(LicenseRules.needsRefresh(claims, 200_000_000, 200_000_000 + h12))
        // With no gap between the times, a refresh is still due, because adding REFRESH_AFTER_MS
        // to them reaches offlineUntil (500_000_000).
        assertTrue(LicenseRules.needsRefresh(claims, 500_000_000 - h12, 500_000_000 - h12))
    }
}
