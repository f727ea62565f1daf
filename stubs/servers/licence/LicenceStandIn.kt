/*
 * Stand-in for the licence server: an HTTP server on 127.0.0.1 (mockwebserver3) answering
 * LicenseStore's POSTs to /api/public-routes/license. "challenge" gets a fresh random nonce;
 * "activate" has its signature over "<nonce>.<install_id>" checked against the posted public key
 * and is then always refused as device_not_authorized (HTTP 403), because no licence is ever
 * linked to a device here. It holds no signing key and issues no token.
 * By hand: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=com.mp.nexusautodialer.stubs.licence.LicenceStandIn -Dexec.arguments=PORT (optional)
 * The app reaches it with LicenseStore.site = "http://127.0.0.1:PORT".
 */
package com.mp.nexusautodialer.stubs.licence

import java.io.Closeable
import java.io.PrintStream
import java.net.InetAddress
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.json.JSONObject

class LicenceStandIn(private val out: PrintStream = System.out) : Closeable {
    private val server = MockWebServer()
    private val random = SecureRandom()
    /** Nonces handed out, by install id; each answers one activate. */
    private val nonces = ConcurrentHashMap<String, String>()

    /** The base the app's LicenseStore.site takes. */
    val site: String get() = "http://127.0.0.1:${server.port}"

    fun start(port: Int = 0): LicenceStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        out.println("[licence] listening on $site$PATH")
        return this
    }

    private fun answer(request: RecordedRequest): MockResponse {
        if (request.method != "POST" || request.url.encodedPath != PATH) return reply(404, JSONObject().put("error", "not_found"))
        val body = runCatching { JSONObject(request.body?.utf8().orEmpty()) }.getOrNull()
            ?: return reply(400, JSONObject().put("error", "bad_request"))
        val install = body.optString("install_id")
        return when (body.optString("action")) {
            "challenge" -> {
                val nonce = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
                nonces[install] = nonce
                out.println("[licence] challenge from $install")
                reply(200, JSONObject().put("nonce", nonce))
            }
            "activate" -> {
                val nonce = body.optString("nonce")
                val signed = nonces.remove(install) == nonce && signatureValid(body, "$nonce.$install")
                out.println("[licence] activate from $install (${body.optString("device_model")}), " +
                    "signature ${if (signed) "valid" else "invalid"}: refused, device not authorized")
                reply(403, JSONObject().put("error", "device_not_authorized"))
            }
            else -> reply(400, JSONObject().put("error", "bad_request"))
        }
    }

    private fun signatureValid(body: JSONObject, message: String): Boolean = runCatching {
        val pub = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(body.getString("public_key"))))
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(pub); update(message.toByteArray(Charsets.UTF_8))
            verify(Base64.getDecoder().decode(body.getString("signature")))
        }
    }.getOrDefault(false)

    private fun reply(code: Int, json: JSONObject): MockResponse = MockResponse.Builder()
        .code(code)
        .addHeader("Content-Type", "application/json")
        .body(json.put("server_time", System.currentTimeMillis()).toString())
        .build()

    override fun close() = server.close()

    companion object {
        const val PATH = "/api/public-routes/license"

        @JvmStatic
        fun main(args: Array<String>) {
            LicenceStandIn().start(args.getOrNull(0)?.toInt() ?: 0)
            Thread.currentThread().join()
        }
    }
}
