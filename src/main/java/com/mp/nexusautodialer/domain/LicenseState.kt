/*
 * Models every outcome of evaluating a license as a closed set, so a `when` over it must handle
 * all six cases. Only Active carries the claims, while Expired and NeedsOnline carry a timestamp.
 */
package com.mp.nexusautodialer.domain

/** Resultado de evaluar la licencia. */
sealed interface LicenseState {
    data class Active(val claims: LicenseClaims) : LicenseState
    data class Expired(val expiresAt: Long) : LicenseState
    data object Invalid : LicenseState
    data object Missing : LicenseState
    /** Período offline vencido sin revalidación online exitosa. */
    data class NeedsOnline(val offlineUntil: Long) : LicenseState
    /** El reloj del equipo retrocedió respecto a la última verificación: se niega el periodo offline. */
    data object ClockRollback : LicenseState
}
