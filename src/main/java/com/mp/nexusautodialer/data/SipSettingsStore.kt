/*
 * Keeps the SIP account and dialer settings for one line in the private "sip" SharedPreferences
 * file. Per-line values use keys prefixed by lineId through k(), while the targets, voice key,
 * operator-flow timings and menu timings use bare keys shared by every line. The password and
 * voice key go through SecretVault on save and load. Verification stores the account's
 * compatFingerprint together with the current handoff mode, so isVerified depends on both
 * loadAccount and handoffMode.
 */
package com.mp.nexusautodialer.data

import android.content.Context
import android.content.SharedPreferences
import com.mp.nexusautodialer.domain.DtmfMode
import com.mp.nexusautodialer.domain.HandoffMode
import com.mp.nexusautodialer.domain.HandoffSettings
import com.mp.nexusautodialer.domain.Lines
import com.mp.nexusautodialer.domain.SipAccount
import com.mp.nexusautodialer.domain.SipEncryption
import com.mp.nexusautodialer.domain.SipTransport
import com.mp.nexusautodialer.domain.compatFingerprint

/**
 * An empty lineId reads and writes the unprefixed keys; a line id such as "A" uses keys like
 * "A_domain".
 */
class SipSettingsStore(context: Context, private val lineId: String = "") {
    private val prefs: SharedPreferences = context.getSharedPreferences("sip", Context.MODE_PRIVATE)
    /**
     * Only the password and the elKey value pass through this vault; all other values are stored
     * as given.
     */
    private val vault = SecretVault()

    // Anahtar soneki: boş lineId soneksiz kalır, diğer hatlar "_lineId" ile birbirinden ayrılır.
    private fun k(name: String): String = if (lineId.isEmpty()) name else "${lineId}_$name"

    /**
     * Missing keys fall back to defaults: empty strings, registration on, 300 s expiry and
     * DEFAULT_CODECS. A missing or unknown enum name falls back to AUTO, NONE or BOTH, because
     * valueOf(null!!) or a bad name throws inside runCatching.
     */
    fun loadAccount(): SipAccount = SipAccount(
        domain = prefs.getString(k("domain"), "") ?: "",
        username = prefs.getString(k("user"), "") ?: "",
        authUsername = prefs.getString(k("authUser"), "") ?: "",
        password = prefs.getString(k("pwd"), null)?.let { vault.decrypt(it) } ?: "",
        displayName = prefs.getString(k("display"), "") ?: "",
        transport = runCatching { SipTransport.valueOf(prefs.getString(k("transport"), null)!!) }
            .getOrDefault(SipTransport.AUTO),
        dialPrefix = prefs.getString(k("prefix"), "") ?: "",
        plusTo00 = prefs.getBoolean(k("plusTo00"), false),
        registrar = prefs.getString(k("registrar"), "") ?: "",
        outboundProxy = prefs.getString(k("proxy"), "") ?: "",
        registerEnabled = prefs.getBoolean(k("register"), true),
        expirySec = prefs.getInt(k("expiry"), 300),
        encryption = runCatching { SipEncryption.valueOf(prefs.getString(k("enc"), null)!!) }
            .getOrDefault(SipEncryption.NONE),
        stunServer = prefs.getString(k("stun"), "") ?: "",
        iceEnabled = prefs.getBoolean(k("ice"), false),
        codecs = prefs.getStringSet(k("codecs"), null) ?: SipAccount.DEFAULT_CODECS,
        dtmf = runCatching { DtmfMode.valueOf(prefs.getString(k("dtmf"), null)!!) }
            .getOrDefault(DtmfMode.BOTH),
    )

    /**
     * Returns d when s is null or names no constant of E.
     */
    private inline fun <reified E : Enum<E>> enumOf(s: String?, d: E): E =
        runCatching { enumValueOf<E>(s!!) }.getOrDefault(d)

    /**
     * Most text fields are trimmed before storage, but displayName and the password are stored as
     * entered. apply() commits in the background.
     */
    fun saveAccount(a: SipAccount) = prefs.edit()
        .putString(k("domain"), a.domain.trim())
        .putString(k("user"), a.username.trim())
        .putString(k("authUser"), a.authUsername.trim())
        .putString(k("pwd"), vault.encrypt(a.password))
        .putString(k("display"), a.displayName)
        .putString(k("transport"), a.transport.name)
        .putString(k("prefix"), a.dialPrefix.trim())
        .putBoolean(k("plusTo00"), a.plusTo00)
        .putString(k("registrar"), a.registrar.trim())
        .putString(k("proxy"), a.outboundProxy.trim())
        .putBoolean(k("register"), a.registerEnabled)
        .putInt(k("expiry"), a.expirySec)
        .putString(k("enc"), a.encryption.name)
        .putString(k("stun"), a.stunServer.trim())
        .putBoolean(k("ice"), a.iceEnabled)
        .putStringSet(k("codecs"), a.codecs)
        .putString(k("dtmf"), a.dtmf.name)
        .apply()

    /**
     * These keys are not line-prefixed, so every SipSettingsStore instance reads the same targets.
     */
    fun operatorTarget(): String = prefs.getString("t1", "") ?: ""
    fun adminTarget(): String = prefs.getString("t2", "") ?: ""

    fun saveTargets(operator: String, admin: String) {
        prefs.edit()
            .putString("t1", operator.trim())
            .putString("t2", admin.trim())
            .apply()
    }

    fun target3(): String = prefs.getString("t3", "") ?: ""
    fun target4(): String = prefs.getString("t4", "") ?: ""

    /**
     * Overwrites t1 and t2 just as saveTargets does, so the two save methods replace each other's
     * first two targets.
     */
    fun saveTargets4(operator: String, admin: String, operator3: String, operator4: String) {
        prefs.edit()
            .putString("t1", operator.trim())
            .putString("t2", admin.trim())
            .putString("t3", operator3.trim())
            .putString("t4", operator4.trim())
            .apply()
    }

    /**
     * Returns "" when no key has been saved.
     */
    fun elevenKey(): String = prefs.getString("elKey", null)?.let { vault.decrypt(it) } ?: ""
    fun elevenVoice(): String = prefs.getString("elVoice", "") ?: ""

    fun saveEleven(key: String, voice: String) {
        prefs.edit().putString("elKey", vault.encrypt(key.trim()))
            .putString("elVoice", voice.trim()).apply()
    }

    /** Son doğrulanan hesap parmak izi (teslim moduyla birlikte). */
    fun verifiedFingerprint(): String = prefs.getString(k("verifiedFp"), "") ?: ""
    /**
     * A stored value of "fp|BRIDGE" matches only while the mode is BRIDGE, so switching modes
     * makes the line unverified. In REFER mode, a bare fingerprint with no mode suffix is also
     * accepted. An incomplete account is never verified.
     */
    fun isVerified(): Boolean {
        val a = loadAccount()
        val v = verifiedFingerprint()
        // Parmak izi + mod eşleşmeli; REFER modunda modsuz parmak izi de kabul edilir.
        return a.isComplete() && (v == a.compatFingerprint() + "|" + handoffMode().name ||
                (handoffMode() == HandoffMode.REFER && v == a.compatFingerprint()))
    }
    /**
     * The suffix comes from handoffMode() at call time, so the mode should be saved before the
     * account is marked verified.
     */
    fun saveVerified(a: SipAccount) {
        // Parmak iziyle birlikte o anki teslim modu kaydedilir.
        prefs.edit().putString(k("verifiedFp"), a.compatFingerprint() + "|" + handoffMode().name).apply()
    }

    /** Teslim modu hat başına: kayıtlı değilse hattın referOk bilgisinden türetilir
     *  (true → REFER, aksi halde BRIDGE). */
    fun handoffMode(): HandoffMode {
        // The line's referOk flag chooses the default only when no valid "handoff" value is
        // stored; an unknown lineId gives BRIDGE.
        val defMode = if (Lines.def(lineId)?.referOk == true) HandoffMode.REFER else HandoffMode.BRIDGE
        return runCatching { HandoffMode.valueOf(prefs.getString(k("handoff"), null)!!) }
            .getOrDefault(defMode)
    }
    fun saveHandoffMode(m: HandoffMode) { prefs.edit().putString(k("handoff"), m.name).apply() }

    /** Operatör akışı: kuyruk bekleme ve operatör çaldırma süreleri (sn). */
    fun queueWaitSec(): Int = prefs.getInt("queueWait", 90)
    fun operatorRingSec(): Int = prefs.getInt("opRing", 20)
    /**
     * Values are clamped when saved. For example, queueWait 5 is stored as 10 and opRing 90 is
     * stored as 60. Reads return the stored value or 90/20.
     */
    fun saveOperatorFlow(queueWait: Int, opRing: Int) {
        prefs.edit().putInt("queueWait", queueWait.coerceIn(10, 600))
            .putInt("opRing", opRing.coerceIn(5, 60)).apply()
    }

    /**
     * The arguments are passed as mode, ring seconds, then queue-wait seconds.
     */
    fun handoffSettings() = HandoffSettings(handoffMode(), operatorRingSec(), queueWaitSec())

    /**
     * Only this line's verification is removed; the account itself stays stored.
     */
    fun clearVerified() { prefs.edit().remove(k("verifiedFp")).apply() }

    /** Hat başına test numarası. */
    fun testNumber(): String = prefs.getString(k("testNumber"), "") ?: ""
    fun saveTestNumber(n: String) { prefs.edit().putString(k("testNumber"), n.trim()).apply() }

    /** İVR menüsü: karar bekleme süresi (sn) ve yeniden-oynatma sınırı. */
    fun menuTimeoutSec(): Int = prefs.getInt("menuTimeout", 8)
    fun maxRepeats(): Int = prefs.getInt("menuRepeats", 2)
    /**
     * Unlike saveOperatorFlow, the timeout and repeat count are stored without range limits.
     */
    fun saveMenu(timeout: Int, repeats: Int) {
        prefs.edit().putInt("menuTimeout", timeout).putInt("menuRepeats", repeats).apply()
    }
}
