/*
 * Stand-in for the PC Gateway: a WebSocket server on 127.0.0.1 (mockwebserver3 serves the upgrade)
 * that GatewayNodeService links to. It refuses a handshake whose "Authorization: Bearer <token>"
 * is not its token, takes DEVICE_REGISTER and HEARTBEAT, prints every CALL_STATE_UPDATE that comes
 * back, and sends the commands handleServerMessage reads, made from text lines:
 *   DIAL <number> [subscription_id] [dial_timeout_sec]   -> DIAL_COMMAND with a new call_id
 *   HANGUP                                              -> HANGUP_COMMAND
 *   HOLD [call_id] / UNHOLD [call_id]                   -> HOLD_COMMAND / UNHOLD_COMMAND (last DIAL's id by default)
 *   {...}                                               -> sent as written
 * By hand: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=com.mp.nexusautodialer.stubs.gateway.GatewayStandIn -Dexec.arguments=TOKEN[,PORT[,COMMAND_FILE]]
 * Lines come from stdin, or from COMMAND_FILE once a device has registered (one a second).
 * The app's PC Gateway card then takes ws://127.0.0.1:PORT/ and TOKEN.
 */
package com.mp.nexusautodialer.stubs.gateway

import java.io.Closeable
import java.io.File
import java.io.PrintStream
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class GatewayStandIn(private val token: String, private val out: PrintStream = System.out) : Closeable {
    private val server = MockWebServer()
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    @Volatile private var lastCallId: String? = null

    /** Every message the devices sent, in order of arrival. */
    val received = LinkedBlockingQueue<JSONObject>()

    val url: String get() = "ws://127.0.0.1:${server.port}/"

    /** Devices whose socket is open now. */
    val connections: Int get() = sockets.size

    fun start(port: Int = 0): GatewayStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.headers["Authorization"] != "Bearer $token") {
                    out.println("[gateway] refused ${request.requestLine}: bad token")
                    MockResponse.Builder().code(401).body("unauthorized").build()
                } else {
                    MockResponse.Builder().webSocketUpgrade(listener).build()
                }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        out.println("[gateway] listening on $url")
        return this
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets += webSocket
            out.println("[gateway] device connected")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = runCatching { JSONObject(text) }.getOrNull()
            if (msg == null) { out.println("[gateway] not JSON: $text"); return }
            val p = msg.optJSONObject("payload") ?: JSONObject()
            when (msg.optString("type")) {
                "DEVICE_REGISTER" -> out.println(
                    "[gateway] DEVICE_REGISTER ${p.optString("device_id")} \"${p.optString("name")}\" " +
                        "android ${p.optString("android_version")} dialer=${p.optBoolean("is_default_dialer")} " +
                        "sims=${p.optJSONArray("sims")}",
                )
                "HEARTBEAT" -> out.println(
                    "[gateway] HEARTBEAT ${p.optString("device_id")} battery=${p.opt("battery_pct")} " +
                        "charging=${p.optBoolean("charging")} call=${p.opt("active_call_id")}",
                )
                "CALL_STATE_UPDATE" -> out.println(
                    "[gateway] CALL_STATE_UPDATE ${p.optString("call_id")} ${p.optString("state")}" +
                        (if (p.has("outcome")) " ${p.optString("outcome")}" else ""),
                )
                else -> out.println("[gateway] ${msg.optString("type")}: $text")
            }
            received.put(msg)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            sockets -= webSocket
            out.println("[gateway] device disconnected ($code $reason)")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets -= webSocket
            out.println("[gateway] device link lost: ${t.message}")
        }
    }

    /** Turns one command line into a server message and sends it to every linked device; false if none took it. */
    fun command(line: String): Boolean {
        val parts = line.trim().split(Regex("\\s+"))
        val json = when (parts[0].uppercase()) {
            "" -> return false
            "DIAL" -> {
                val number = parts.getOrNull(1) ?: run { out.println("[gateway] DIAL <number> [subscription_id] [timeout]"); return false }
                val callId = UUID.randomUUID().toString()
                lastCallId = callId
                message("DIAL_COMMAND", JSONObject()
                    .put("call_id", callId)
                    .put("phone_number", number)
                    .put("subscription_id", parts.getOrNull(2) ?: "-1")
                    .put("dial_timeout_sec", parts.getOrNull(3)?.toIntOrNull() ?: 30))
            }
            "HANGUP" -> message("HANGUP_COMMAND", JSONObject())
            "HOLD", "UNHOLD" -> message("${parts[0].uppercase()}_COMMAND",
                JSONObject().put("call_id", parts.getOrNull(1) ?: lastCallId ?: ""))
            else -> if (line.trim().startsWith("{")) line.trim() else {
                out.println("[gateway] unknown command: $line"); return false
            }
        }
        if (sockets.isEmpty()) { out.println("[gateway] no device linked"); return false }
        sockets.forEach { it.send(json) }
        out.println("[gateway] sent $json")
        return true
    }

    private fun message(type: String, payload: JSONObject): String = JSONObject()
        .put("type", type)
        .put("msg_id", UUID.randomUUID().toString())
        .put("payload", payload)
        .toString()

    override fun close() {
        sockets.forEach { it.close(1001, "gateway stop") }
        server.close()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val token = args.getOrNull(0) ?: error("usage: TOKEN [PORT] [COMMAND_FILE]")
            val gw = GatewayStandIn(token).start(args.getOrNull(1)?.toInt() ?: 0)
            val file = args.getOrNull(2)
            if (file != null) {
                // The file's commands go out once a device is linked and registered.
                while (gw.received.take().optString("type") != "DEVICE_REGISTER") Unit
                File(file).readLines().forEach { gw.command(it); Thread.sleep(1_000) }
            }
            System.`in`.bufferedReader().lineSequence().forEach { gw.command(it) }
            gw.close()
        }
    }
}
