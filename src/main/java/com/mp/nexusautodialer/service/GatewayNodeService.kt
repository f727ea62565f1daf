/*
 * Keeps this device linked to a remote gateway over an OkHttp WebSocket from inside a foreground
 * service, and turns the server's JSON commands into phone calls. onStartCommand reads the URL and
 * token from SettingsStore, promotes the service to the foreground and calls connect. On open, the
 * service sends one registration message and starts a 5-second heartbeat loop. Incoming text is
 * routed to handleServerMessage, and every failure or close schedules a reconnect while shouldRun
 * holds. The mutable state is ws, the two jobs and activeCallId, and UI-facing flags are published
 * through GatewayState.
 */
package com.mp.nexusautodialer.service

import android.app.Notification
import android.app.Service
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.telecom.Call
import com.mp.nexusautodialer.data.SettingsStore
import com.mp.nexusautodialer.domain.Contact
import com.mp.nexusautodialer.domain.DialerConfig
import com.mp.nexusautodialer.telecom.CallRegistry
import com.mp.nexusautodialer.telecom.SimDetector
import com.mp.nexusautodialer.telecom.SimInfo
import com.mp.nexusautodialer.telecom.TelecomCallPlacer
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Foreground service that links this device to the PC Gateway over a
 * WebSocket: registers the device and its SIMs, sends heartbeats and
 * executes dial / hangup / hold / unhold commands from the server.
 */
class GatewayNodeService : Service() {

    /**
     * SupervisorJob keeps one failing coroutine (a dial, the heartbeat or a reconnect) from
     * cancelling its siblings. IO suits the blocking telecom and battery calls, and onDestroy
     * cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A read timeout of 0 disables it, so an idle socket stays open. The 20-second ping lets
     * OkHttp detect a dead link and report it through onFailure.
     */
    private val http = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    /**
     * True while the link should be kept alive; when set, a lost connection
     * is retried every 5 seconds with no backoff.
     */
    @Volatile private var shouldRun = false
    /**
     * Current socket, replaced on each connect and nulled by disconnect.
     */
    private var ws: WebSocket? = null
    /**
     * Loop sending heartbeats; cancelled before each reconnect and on disconnect.
     */
    private var heartbeatJob: Job? = null
    /**
     * At most one dial runs at a time, because a new DIAL_COMMAND cancels this job first.
     */
    private var activeCallJob: Job? = null

    // ─── LIFECYCLE ───────────────────────────────────────────────────────

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // shouldRun is cleared before disconnect so that the close callbacks find it false and do
        // not schedule a reconnect.
        if (intent?.action == ACTION_STOP) {
            shouldRun = false
            disconnect()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        val store = SettingsStore(this)
        val url = store.gatewayUrl()
        val token = store.gatewayToken()

        // Both foreground types are declared so the service may keep a network link and handle
        // calls while in the background. The service goes to the foreground before the settings
        // check, since startForegroundService requires it even when the service stops at once.
        startForeground(
            2,
            buildNotification("Connessione al PC Gateway..."),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL,
        )
        // With either setting blank, the status explains why and the service stops;
        // START_NOT_STICKY keeps the system from restarting it.
        if (url.isBlank() || token.isBlank()) {
            GatewayState.status.value = "Inserisci URL e Token del PC Gateway"
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        shouldRun = true
        connect(url, token)
        // After a kill, START_STICKY recreates the service with a null intent; that is not
        // ACTION_STOP, so it reconnects from the stored settings.
        return START_STICKY
    }

    /**
     * Any previous socket is torn down first, so only one socket is held in ws.
     */
    private fun connect(url: String, token: String) {
        disconnect()
        GatewayState.status.value = "Connessione a $url..."

        val req = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .build()

        // The listener callbacks run on OkHttp's threads rather than the main thread, and
        // url/token are captured so reconnects reuse them.
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (ws != null && webSocket !== ws) return
                GatewayState.connected.value = true
                GatewayState.status.value = "Connesso al PC Gateway"
                sendDeviceRegister(webSocket)
                startHeartbeat(webSocket)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handleServerMessage(webSocket, text)
            }

            // A network error and a clean server close (below) both end in the same 5-second
            // retry. Like onOpen, they leave alone a socket that connect has already replaced, so
            // its late open or close neither reports nor restarts anything over the current one.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (ws != null && webSocket !== ws) return
                GatewayState.connected.value = false
                GatewayState.status.value = "Errore connessione: ${t.message ?: "rete"}"
                scheduleReconnect(url, token)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (ws != null && webSocket !== ws) return
                GatewayState.connected.value = false
                GatewayState.status.value = "Disconnesso ($code)"
                scheduleReconnect(url, token)
            }
        })
    }

    /**
     * The heartbeat is cancelled even when no retry follows. shouldRun is checked again after the
     * delay, so a stop issued during the 5-second wait abandons the retry.
     */
    private fun scheduleReconnect(url: String, token: String) {
        heartbeatJob?.cancel()
        if (!shouldRun) return
        scope.launch {
            delay(5_000)
            if (shouldRun) connect(url, token)
        }
    }

    // ─── REGISTRATION ─────────────────────────────────────────────────────

    private fun sendDeviceRegister(ws: WebSocket) {
        val store = SettingsStore(this)
        // Only the first two detected SIMs are reported.
        val sims = SimDetector(this).detect().take(2)
        val roleManager = getSystemService(RoleManager::class.java)

        val simsJson = JSONArray().apply {
            sims.forEach { s: SimInfo ->
                put(
                    JSONObject().apply {
                        put("slot_index", s.slotIndex)
                        put("subscription_id", s.subscriptionId.toString())
                        // Falls back to the display name when the carrier name is blank.
                        put("carrier_name", s.carrier.ifBlank { s.displayName })
                        put("is_esim", s.isEmbedded)
                    },
                )
            }
        }

        val msg = JSONObject().apply {
            put("type", "DEVICE_REGISTER")
            put("msg_id", UUID.randomUUID().toString())
            put("payload", JSONObject().apply {
                put("device_id", store.deviceId())
                put("name", "${Build.MANUFACTURER} ${Build.MODEL}")
                put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
                put("android_version", Build.VERSION.RELEASE)
                put(
                    "app_version",
                    runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: "",
                )
                put("is_default_dialer", roleManager.isRoleHeld(RoleManager.ROLE_DIALER))
                put("sims", simsJson)
            })
        }.toString()

        ws.send(msg)
    }

    // ─── HEARTBEAT ────────────────────────────────────────────────────────

    private fun startHeartbeat(ws: WebSocket) {
        heartbeatJob?.cancel()
        val store = SettingsStore(this)
        heartbeatJob = scope.launch {
            // The first heartbeat goes out immediately on open, then one every 5 seconds until
            // cancelled or until connected turns false.
            while (isActive && GatewayState.connected.value) {
                val bm = getSystemService(BatteryManager::class.java)
                val level = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
                val msg = JSONObject().apply {
                    put("type", "HEARTBEAT")
                    put("msg_id", UUID.randomUUID().toString())
                    put("payload", JSONObject().apply {
                        put("device_id", store.deviceId())
                        // A level outside 0..100 is sent as JSON null; for example, a missing
                        // BatteryManager gives -1, which becomes null.
                        put("battery_pct", if (level in 0..100) level else JSONObject.NULL)
                        put("charging", bm?.isCharging ?: false)
                        put("active_call_id", activeCallId ?: JSONObject.NULL)
                    })
                }.toString()
                ws.send(msg)
                delay(5_000)
            }
        }
    }

    // ─── SERVER COMMANDS ──────────────────────────────────────────────────

    @Volatile private var activeCallId: String? = null

    private fun handleServerMessage(ws: WebSocket, raw: String) {
        // Unparseable text is ignored silently, and a missing payload becomes an empty object, so
        // every opt* call falls back to its default.
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return
        val type = root.optString("type")
        val payload = root.optJSONObject("payload") ?: JSONObject()

        when (type) {
            "DIAL_COMMAND" -> {
                val callId = payload.optString("call_id")
                val number = payload.optString("phone_number")
                // A missing or non-numeric subscription id becomes -1 before resolve.
                val subId = payload.optString("subscription_id").toIntOrNull() ?: -1
                val timeout = payload.optInt("dial_timeout_sec", 30)
                // A command without a call id or number is dropped with no reply to the server.
                if (callId.isBlank() || number.isBlank()) return

                // The earlier dial's job is cancelled and its id overwritten, and this branch
                // sends no final state for that earlier call.
                activeCallJob?.cancel()
                activeCallId = callId
                activeCallJob = scope.launch {
                    val sim = SimDetector(this@GatewayNodeService).resolve(subId)
                    // Reports ERROR/NO_SIM and clears the id, so the next heartbeat shows no
                    // active call.
                    if (sim == null) {
                        sendCallState(ws, callId, "ERROR", "NO_SIM")
                        activeCallId = null
                        return@launch
                    }
                    sendCallState(ws, callId, "DIALING", null)

                    val placer = TelecomCallPlacer(
                        this@GatewayNodeService,
                        handleProvider = { sim.handle },
                    )
                    // The result is awaited inside the coroutine, so the states go DIALING, then
                    // DISCONNECTED with the outcome enum name, e.g. "DISCONNECTED" plus a value
                    // such as result.outcome.name.
                    val result = placer.place(
                        contact = Contact(number),
                        config = DialerConfig(
                            simSubscriptionId = sim.subscriptionId,
                            ringTimeoutSec = timeout,
                        ),
                    )
                    val outcome = result.outcome.name
                    // The call may outlast the socket the command came on, so the outcome goes on
                    // the current one.
                    sendCallState(this@GatewayNodeService.ws ?: ws, callId, "DISCONNECTED", outcome)
                    activeCallId = null
                }
            }

            "HANGUP_COMMAND" -> {
                activeCallJob?.cancel()
                // Every call in CallRegistry is disconnected, not only the one started here.
                // Per-call errors are swallowed so one failure does not stop the rest.
                CallRegistry.calls.forEach { runCatching { it.disconnect() } }
                // REMOTE_HANGUP is reported only when a dial is being tracked.
                activeCallId?.let { sendCallState(ws, it, "DISCONNECTED", "REMOTE_HANGUP") }
                activeCallId = null
            }

            "HOLD_COMMAND" -> {
                val callId = payload.optString("call_id")
                // Acts on the first ACTIVE call found. HELD is sent with the server's call_id
                // whether or not hold() throws, and nothing is sent when no call is active.
                val active = CallRegistry.calls.find { it.details.state == Call.STATE_ACTIVE }
                if (active != null) {
                    runCatching { active.hold() }
                    sendCallState(ws, callId, "HELD", null)
                }
            }

            "UNHOLD_COMMAND" -> {
                val callId = payload.optString("call_id")
                // Mirrors HOLD_COMMAND: the first HOLDING call is resumed, ACTIVE is reported with
                // the given call_id, and there is no reply if none is held.
                val held = CallRegistry.calls.find { it.details.state == Call.STATE_HOLDING }
                if (held != null) {
                    runCatching { held.unhold() }
                    sendCallState(ws, callId, "ACTIVE", null)
                }
            }
        }
    }

    /**
     * Shared by all call reports; the outcome key is omitted entirely when it is null.
     */
    private fun sendCallState(ws: WebSocket, callId: String, state: String, outcome: String?) {
        val msg = JSONObject().apply {
            put("type", "CALL_STATE_UPDATE")
            put("msg_id", UUID.randomUUID().toString())
            put("payload", JSONObject().apply {
                put("call_id", callId)
                put("state", state)
                if (outcome != null) put("outcome", outcome)
            })
        }.toString()
        ws.send(msg)
    }

    // ─── TEARDOWN / NOTIFICATION ──────────────────────────────────────────

    private fun disconnect() {
        // Code 1000 is a normal closure. Setting connected to false also ends any heartbeat loop
        // that is still running.
        heartbeatJob?.cancel()
        ws?.close(1000, "client stop")
        ws = null
        GatewayState.connected.value = false
    }

    /**
     * shouldRun is cleared before disconnect to suppress reconnects. Cancelling the scope also
     * stops an in-flight dial coroutine.
     */
    override fun onDestroy() {
        shouldRun = false
        disconnect()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Start-only service; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The channel is created before every build; re-creating an existing channel id has no further
     * effect. Low importance keeps the ongoing notification quiet.
     */
    private fun buildNotification(text: String): Notification =
        ongoingNotice(CHANNEL, "PC Gateway Link", "NEXUS DIALER — PC Gateway", text)

    /**
     * ACTION_STOP is the only intent action onStartCommand checks; any other intent, or none,
     * starts or refreshes the link.
     */
    companion object {
        const val ACTION_STOP = "com.mp.nexusautodialer.GATEWAY_STOP"
        private const val CHANNEL = "gateway_link"

        /**
         * Starts the gateway link as a foreground service.
         * Stopped explicitly via [stop].
         */
        fun start(c: Context): ComponentName? = c.startForegroundService(
            Intent(c, GatewayNodeService::class.java),
        )

        /**
         * Stopping goes through onStartCommand via ACTION_STOP, so the socket is closed and the
         * foreground notification removed before stopSelf.
         */
        fun stop(c: Context): ComponentName? = c.startService(
            Intent(c, GatewayNodeService::class.java).setAction(ACTION_STOP),
        )
    }
}
