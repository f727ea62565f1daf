/*
 * Answers incoming calls on the SIP lines marked for receiving, from inside a foreground service.
 * onStartCommand registers each such line that is complete and verified and serves its incoming
 * calls with InboundHandler, which answers and hands each call to the IVR menu of the campaign.
 * Every result is written to OutcomeLog, and VirtualLineState.active/status tell the screen
 * whether the line is listening. ACTION_STOP ends serving and unregisters the lines.
 */
package com.mp.nexusautodialer.service

import android.app.Notification
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import com.mp.nexusautodialer.data.LineStore
import com.mp.nexusautodialer.data.OutcomeLog
import com.mp.nexusautodialer.data.PromptStore
import com.mp.nexusautodialer.data.SipSettingsStore
import com.mp.nexusautodialer.domain.InboundHandler
import com.mp.nexusautodialer.domain.LineDef
import com.mp.nexusautodialer.domain.Lines
import com.mp.nexusautodialer.domain.OutcomeEntry
import com.mp.nexusautodialer.domain.SipRegistrar
import com.mp.nexusautodialer.telecom.SipRuntime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the receiving SIP lines registered and answers
 * their calls with the IVR menu.
 */
class VirtualLineService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serving loop of every line; a start while it is active is ignored.
     */
    @Volatile private var serving: Job? = null

    // ─── LIFECYCLE ───────────────────────────────────────────────────────

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            // The loop's finally unregisters the lines and publishes the stop.
            serving?.cancel()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        if (serving?.isActive == true) return START_NOT_STICKY

        startForeground(3, buildNotification("Ricezione chiamate attiva"), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        VirtualLineState.status.value = "Registrazione..."
        serving = scope.launch { serve() }
        return START_NOT_STICKY
    }

    private suspend fun serve() {
        val lineStore = LineStore(this)
        // Same rule as SipActivity's start: receiving on, account complete and verified.
        val lines = Lines.sip.filter { lineStore.use(it.id).incoming }.filter {
            val s = SipSettingsStore(this, it.id)
            s.loadAccount().isComplete() && s.isVerified()
        }
        val registered = mutableListOf<LineDef>()
        try {
            coroutineScope {
                for (def in lines) {
                    val store = SipSettingsStore(this@VirtualLineService, def.id)
                    val client = SipRuntime[this@VirtualLineService, def.id]
                    val report = SipRegistrar.registerWithFallback(client, store.loadAccount())
                    if (!report.ok) {
                        VirtualLineState.status.value = "${def.title}: ${report.message}"
                        continue
                    }
                    registered += def
                    launch { handler(def, store).serve() }
                }
                if (registered.isEmpty()) {
                    if (lines.isEmpty()) VirtualLineState.status.value = "Nessuna linea con ricezione attiva"
                    return@coroutineScope
                }
                VirtualLineState.active.value = true
                VirtualLineState.status.value = listening(registered)
            }
        } catch (e: CancellationException) {
            VirtualLineState.status.value = "Spento"
            throw e
        } finally {
            registered.forEach { SipRuntime[this, it.id].unregister() }
            VirtualLineState.active.value = false
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * One handler a line, with the campaign's IVR and prompts. The status shows the caller's
     * phase and goes back to listening when the call ends.
     */
    private fun handler(def: LineDef, store: SipSettingsStore): InboundHandler {
        val prompts = PromptStore(this)
        val log = OutcomeLog(this)
        return InboundHandler(
            client = SipRuntime[this, def.id],
            account = { store.loadAccount() },
            ivrConfig = { ivrConfig(store, prompts) },
            promptPath = { prompts.path(it) ?: "" },
            onPhase = { number, phase, _ ->
                VirtualLineState.status.value = "${def.title}: $number · ${phase.label}"
            },
            onResult = { number, r ->
                log.record(OutcomeEntry(System.currentTimeMillis(), number, 1, r.outcome.name,
                    r.ringSeconds, r.talkSeconds, def.title, r.note))
                VirtualLineState.status.value = listening(listOf(def))
            },
        )
    }

    private fun listening(lines: List<LineDef>) = "In ascolto su ${lines.joinToString(", ") { it.title }}"

    // ─── TEARDOWN / NOTIFICATION ──────────────────────────────────────────

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Start-only service; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun buildNotification(text: String): Notification =
        ongoingNotice(CHANNEL, "Linea virtuale", "NEXUS DIALER — Ricezione chiamate", text)

    companion object {
        const val ACTION_STOP = "com.mp.nexusautodialer.VIRTUAL_LINE_STOP"
        private const val CHANNEL = "virtual_line"

        /** Starts answering on the lines marked for receiving. */
        fun start(c: Context): ComponentName? = c.startForegroundService(
            Intent(c, VirtualLineService::class.java),
        )

        /** Ends serving and unregisters through onStartCommand's ACTION_STOP. */
        fun stop(c: Context): ComponentName? = c.startService(
            Intent(c, VirtualLineService::class.java).setAction(ACTION_STOP),
        )
    }
}
