/*
 * Waits for the license refresh to finish, ignoring its result, and only then redraws
 * MainActivity.
 */
package com.mp.nexusautodialer.ui

import com.mp.nexusautodialer.data.LicenseStore

/**
 * Al rientro in app verifica la licenza e poi aggiorna la schermata.
 */
internal class MainActivityResumeAction(
    private val license: LicenseStore,
    private val activity: MainActivity
) {
    suspend fun run() { license.refresh(); activity.refresh() }
}
