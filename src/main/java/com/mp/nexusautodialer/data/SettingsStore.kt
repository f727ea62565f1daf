/*
 * Keeps the campaign form (DialerConfig), the consent confirmation, the PC Gateway link and this
 * device's gateway id in the private "settings" SharedPreferences file, one key per field. load()
 * falls back to DialerConfig's defaults for every key never saved, so a fresh install reads
 * DialerConfig().
 */
package com.mp.nexusautodialer.data

import android.content.Context
import android.content.SharedPreferences
import com.mp.nexusautodialer.domain.AllowedWindow
import com.mp.nexusautodialer.domain.DialMode
import com.mp.nexusautodialer.domain.DialerConfig
import java.time.DayOfWeek
import java.time.LocalTime
import java.util.UUID

/**
 * Impostazioni della campagna e del gateway. La fascia oraria è salvata come giorni (nomi di
 * DayOfWeek) e minuti dall'inizio del giorno per inizio e fine.
 */
class SettingsStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun load(): DialerConfig {
        val d = DialerConfig()
        // A missing or unknown mode name falls back to the default mode.
        val mode = runCatching { DialMode.valueOf(prefs.getString("mode", null)!!) }.getOrDefault(d.mode)
        val days = prefs.getStringSet("days", null)
            ?.mapNotNull { runCatching { DayOfWeek.valueOf(it) }.getOrNull() }?.toSet()
            ?: d.window.days
        val start = LocalTime.ofSecondOfDay(prefs.getInt("start", d.window.start.toSecondOfDay() / 60) * 60L)
        val end = LocalTime.ofSecondOfDay(prefs.getInt("end", d.window.end.toSecondOfDay() / 60) * 60L)
        return DialerConfig(
            mode = mode,
            operatorNumber = prefs.getString("operator", d.operatorNumber) ?: "",
            maxAttempts = prefs.getInt("attempts", d.maxAttempts),
            retryDelaySec = prefs.getInt("retryDelay", d.retryDelaySec),
            pauseBetweenCallsSec = prefs.getInt("pause", d.pauseBetweenCallsSec),
            ringTimeoutSec = prefs.getInt("ring", d.ringTimeoutSec),
            operatorRingTimeoutSec = prefs.getInt("opRing", d.operatorRingTimeoutSec),
            window = AllowedWindow(days, start, end),
            simSubscriptionId = prefs.getInt("sim", d.simSubscriptionId),
            maxParallel = prefs.getInt("parallel", d.maxParallel),
            hideCallerId = prefs.getBoolean("hideCallerId", d.hideCallerId),
        )
    }

    /**
     * Writes every field of c, so a later load() returns an equal DialerConfig. apply() commits in
     * the background.
     */
    fun save(c: DialerConfig) = prefs.edit()
        .putString("mode", c.mode.name)
        .putString("operator", c.operatorNumber)
        .putInt("attempts", c.maxAttempts)
        .putInt("retryDelay", c.retryDelaySec)
        .putInt("pause", c.pauseBetweenCallsSec)
        .putInt("ring", c.ringTimeoutSec)
        .putInt("opRing", c.operatorRingTimeoutSec)
        .putStringSet("days", c.window.days.map { it.name }.toSet())
        .putInt("start", c.window.start.toSecondOfDay() / 60)
        .putInt("end", c.window.end.toSecondOfDay() / 60)
        .putInt("sim", c.simSubscriptionId)
        .putInt("parallel", c.maxParallel)
        .putBoolean("hideCallerId", c.hideCallerId)
        .apply()

    /** Consensi iniziali confermati (ConsentActivity). */
    fun isConsentConfirmed(): Boolean = prefs.getBoolean("consent", false)
    fun markConsentConfirmed() { prefs.edit().putBoolean("consent", true).apply() }

    /** PC Gateway: URL WebSocket e token di abbinamento, salvati senza spazi ai bordi. */
    fun gatewayUrl(): String = prefs.getString("gwUrl", "") ?: ""
    fun gatewayToken(): String = prefs.getString("gwToken", "") ?: ""

    fun saveGateway(url: String, token: String) {
        prefs.edit().putString("gwUrl", url.trim()).putString("gwToken", token.trim()).apply()
    }

    /**
     * Created on first read and saved, so the gateway always sees the same id for this install.
     */
    fun deviceId(): String {
        var id = prefs.getString("deviceId", null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString("deviceId", id).apply()
        }
        return id
    }
}
