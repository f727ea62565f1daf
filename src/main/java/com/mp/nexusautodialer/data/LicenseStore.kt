/*
 * Manages licence activation for this install: it keeps a persistent install id and a P-256
 * signing key in the Android Keystore, and stores a server-signed token in private preferences.
 * refresh() posts a challenge request, signs the returned nonce together with the install id, then
 * posts an activate request. The returned token is saved only after decode() verifies it against
 * the embedded server key. state() and needsRefresh() re-read the token and the saved times and
 * leave the decision to LicenseRules. Any call that needs the key can create it.
 */
package com.mp.nexusautodialer.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.mp.nexusautodialer.domain.LicenseClaims
import com.mp.nexusautodialer.domain.LicenseRules
import com.mp.nexusautodialer.domain.LicenseState
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Motore di attivazione licenza (chiavi EC P-256).
 *
 *  - Chiave privata generata nell'Android Keystore e mai estraibile
 *  - Il server riceve la chiave pubblica e firma la licenza
 */
class LicenseStore(context: Context) {

    /**
     * Holds the install id, the token, the last check time and the highest server time seen.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("nexus_license", Context.MODE_PRIVATE)

    /**
     * Created on first read and saved, so later reads return the same value: "nxd-" followed by 32
     * hex characters (a 36-character UUID minus its 4 hyphens).
     */
    val installId: String
        get() {
            var id = prefs.getString(KEY_INSTALL, null)
            if (id == null) {
                id = "nxd-" + UUID.randomUUID().toString().replace("-", "")
                prefs.edit().putString(KEY_INSTALL, id).apply()
            }
            return id
        }

    // ---------- Keystore ----------

    private fun keyStore(): KeyStore =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Generates the key only when ALIAS is absent, so the same key pair is reused across calls.
     * The public key comes from the entry's certificate because the private key material stays
     * inside the keystore.
     */
    private fun ensureKey(): Pair<PrivateKey, PublicKey> {
        val ks = keyStore()
        if (!ks.containsAlias(ALIAS)) {
            val kpg = KeyPairGenerator.getInstance("EC", "AndroidKeyStore")
            kpg.initialize(
                KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build()
            )
            kpg.generateKeyPair()
        }
        val entry = ks.getEntry(ALIAS, null) as KeyStore.PrivateKeyEntry
        return entry.privateKey to entry.certificate.publicKey
    }

    /**
     * The X.509-encoded public key, Base64 without line breaks so it fits in one JSON string
     * value.
     */
    private fun publicKeyB64(): String =
        Base64.encodeToString(ensureKey().second.encoded, Base64.NO_WRAP)

    /**
     * SHA-256 of the encoded public key as 64 lowercase hex characters, two per byte (0x0a becomes
     * "0a"). It changes whenever a new key is generated under ALIAS.
     */
    fun fingerprint(): String {
        val md = MessageDigest.getInstance("SHA-256")
            .digest(ensureKey().second.encoded)
        return md.joinToString("") { "%02x".format(it) }
    }

    fun deviceCode(): String = LicenseRules.deviceCode(fingerprint())

    // ---------- Token ----------

    private fun decode(token: String?): LicenseClaims? {
        // A token is "payload.signature", both segments Base64url without padding. The signature
        // is checked over the payload segment's text as received, not over the decoded JSON, after
        // conversion to the DER form that SHA256withECDSA expects. Any failure returns null: a
        // null token, a segment count other than 2 (for example "a.b.c"), a bad signature, or a
        // missing required field.
        return try {
            require(token != null)
            val parts = token.split(".")
            require(parts.size == 2)
            val payloadBytes = parts[0].toByteArray(Charsets.UTF_8)
            val kf = KeyFactory.getInstance("EC")
            val pub = kf.generatePublic(X509EncodedKeySpec(Base64.decode(SERVER_PUBLIC_KEY, Base64.DEFAULT)))
            val sig = Signature.getInstance("SHA256withECDSA").apply {
                initVerify(pub); update(payloadBytes)
            }
            val rawSig = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            require(sig.verify(LicenseRules.rawSignatureToDer(rawSig)))
            val json = JSONObject(
                String(Base64.decode(parts[0], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
            )
            // Only seat is optional; the getString and getLong calls throw on a missing field,
            // which the catch turns into null.
            LicenseClaims(
                app = json.getString("app"),
                licenseId = json.getString("lic"),
                installId = json.getString("ins"),
                fingerprint = json.getString("fp"),
                seat = json.optString("seat"),
                expiresAt = json.getLong("exp"),
                offlineUntil = json.getLong("off"),
                issuedAt = json.getLong("iat")
            )
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Verifies the stored token again on every call, so a tampered token never yields claims.
     */
    fun claims(): LicenseClaims? = decode(prefs.getString(KEY_TOKEN, null))

    fun state(nowMs: Long = System.currentTimeMillis()): LicenseState {
        // A keystore failure is caught here so that state() still returns an evaluation instead of
        // throwing.
        val fp = try { fingerprint() } catch (e: Throwable) { "" }
        return LicenseRules.evaluate(
            claims = claims(),
            installId = installId,
            fingerprint = fp,
            nowMs = nowMs,
            lastServerTimeMs = prefs.getLong(KEY_SERVERTIME, 0L)
        )
    }

    /**
     * Runs the full state() check, including signature verification, on each read.
     */
    val isActive: Boolean get() = state() is LicenseState.Active

    /**
     * A last check time of 0 means no refresh has been recorded yet.
     */
    fun needsRefresh(): Boolean =
        LicenseRules.needsRefresh(claims(), prefs.getLong(KEY_LAST_CHECK, 0L), System.currentTimeMillis())

    // ---------- Rete ----------

    enum class CheckResult { ACTIVE, NOT_AUTHORIZED, EXPIRED, REVOKED, NETWORK, ERROR }

    /**
     * Returns the HTTP status and the parsed body. For status 400 and above the body is read from
     * errorStream, and a body that is empty or not JSON becomes an empty JSONObject. Connection
     * and read failures throw IOException up to refresh(), and disconnect always runs.
     */
    private fun post(body: JSONObject): Pair<Int, JSONObject> {
        val conn = URL(ENDPOINT).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 15000
            conn.readTimeout = 20000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val text = (if (code < 400) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            return code to (runCatching { JSONObject(text) }.getOrElse { JSONObject() })
        } finally {
            conn.disconnect()
        }
    }

    /** Sfida-risposta con il server. */
    suspend fun refresh(): CheckResult = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher because both the keystore work and the two network calls
        // block.
        try {
            val (priv, _) = ensureKey()
            val base = JSONObject()
                .put("install_id", installId)
                .put("public_key", publicKeyB64())

            // Each request body starts as a fresh copy of base, so the challenge fields never leak
            // into the activate body.
            val ch = post(JSONObject(base.toString()).put("action", "challenge"))
            if (ch.first != 200) return@withContext CheckResult.ERROR
            // A missing nonce throws JSONException, which refresh() reports as ERROR.
            val nonce = ch.second.getString("nonce")

            // The signed message is "<nonce>.<installId>" in UTF-8. For example, nonce "abc" gives
            // "abc.nxd-…".
            val sig = Signature.getInstance("SHA256withECDSA").apply {
                initSign(priv); update("$nonce.$installId".toByteArray(Charsets.UTF_8))
            }.sign()

            val res = post(
                JSONObject(base.toString())
                    .put("action", "activate")
                    .put("nonce", nonce)
                    .put("signature", Base64.encodeToString(sig, Base64.NO_WRAP))
                    .put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            )

            // The check time is recorded for every activate reply, errors included. The stored
            // server time only moves forward: with 1000 stored, a reply of 900 or no server_time
            // (read as 0) keeps 1000.
            val serverTime = res.second.optLong("server_time", 0L)
            prefs.edit()
                .putLong(KEY_LAST_CHECK, System.currentTimeMillis())
                .putLong(KEY_SERVERTIME, max(prefs.getLong(KEY_SERVERTIME, 0L), serverTime))
                .apply()

            // Verifying before storing means a token that fails decode never replaces the current
            // one.
            if (res.first == 200 && decode(res.second.optString("token")) != null) {
                prefs.edit().putString(KEY_TOKEN, res.second.getString("token")).apply()
                CheckResult.ACTIVE
            } else {
                // Any unknown or missing error string maps to ERROR.
                val result = when (res.second.optString("error")) {
                    "license_revoked" -> CheckResult.REVOKED
                    "device_not_authorized" -> CheckResult.NOT_AUTHORIZED
                    "license_expired" -> CheckResult.EXPIRED
                    else -> CheckResult.ERROR
                }
                // Only a definite rejection clears the stored token. ERROR leaves the existing
                // token in place.
                if (result != CheckResult.ERROR) prefs.edit().remove(KEY_TOKEN).apply()
                result
            }
        } catch (e: IOException) {
            // This catch comes before the general Exception catch so that connection failures are
            // reported as NETWORK and not as ERROR.
            CheckResult.NETWORK
        } catch (e: Exception) {
            CheckResult.ERROR
        }
    }

    companion object {
        private const val KEY_INSTALL = "install_id"
        private const val KEY_TOKEN = "token"
        private const val KEY_LAST_CHECK = "last_check"
        private const val KEY_SERVERTIME = "server_time"
        /**
         * Renaming this alias makes ensureKey() create a new key, and with it a new fingerprint
         * and device code.
         */
        private const val ALIAS = "nexus_dialer_license_key"

        const val SITE = "https://licensing.example"
        /** Base of the licence server: SITE unless a run points it at a server on this machine. */
        @Volatile var site: String = SITE
        private val ENDPOINT: String get() = "$site/api/public-routes/license"
        /**
         * Base64 X.509 public key that decode() uses. Tokens signed with any other key are
         * rejected.
         */
        private const val SERVER_PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEE2O8hqcrObYd1JEFGKAhSD9Y9U6tYz/o21vioFRjaQYlz5fspyc4L6nNIBDPqoJ6eOHwiIrEm3xJGaubgwZBBw=="
    }
}
