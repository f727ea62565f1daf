/*
 * Runs the outgoing campaign from inside a foreground service. onStartCommand reads the saved
 * DialerConfig and the imported contacts, builds one route line per line that takes part (the SIM
 * through TelecomCallPlacer, each ready SIP line through its own SipCallPlacer), and runs
 * CampaignEngine over a LineRouter of them. Outcomes go to OutcomeLog, call phases to
 * CampaignState.update, and progress and the end to CampaignState.status/running. ACTION_STOP
 * cancels the run, and cancellation hangs up every call in progress.
 */
package com.mp.nexusautodialer.service

import android.app.Notification
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import com.mp.nexusautodialer.data.ContactStore
import com.mp.nexusautodialer.data.LineStore
import com.mp.nexusautodialer.data.OutcomeLog
import com.mp.nexusautodialer.data.PromptStore
import com.mp.nexusautodialer.data.SettingsStore
import com.mp.nexusautodialer.data.SipSettingsStore
import com.mp.nexusautodialer.domain.CallOutcome
import com.mp.nexusautodialer.domain.CampaignEngine
import com.mp.nexusautodialer.domain.DialMode
import com.mp.nexusautodialer.domain.DialerConfig
import com.mp.nexusautodialer.domain.IvrConfig
import com.mp.nexusautodialer.domain.IvrTarget
import com.mp.nexusautodialer.domain.LineRouter
import com.mp.nexusautodialer.domain.Lines
import com.mp.nexusautodialer.domain.OperatorConnector
import com.mp.nexusautodialer.domain.OperatorPool
import com.mp.nexusautodialer.domain.Progress
import com.mp.nexusautodialer.domain.PromptKind
import com.mp.nexusautodialer.domain.RouteLine
import com.mp.nexusautodialer.domain.SipCallPlacer
import com.mp.nexusautodialer.domain.SipRegistrar
import com.mp.nexusautodialer.domain.TransferGuard
import com.mp.nexusautodialer.telecom.SimDetector
import com.mp.nexusautodialer.telecom.SipRuntime
import com.mp.nexusautodialer.telecom.TelecomCallPlacer
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Foreground service that runs one campaign at a time with the saved settings,
 * contacts and lines. Started behind MainActivity's launch checks.
 */
class CampaignService : Service() {

    /**
     * Cancelling the scope in onDestroy also cancels a campaign still running.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The running campaign; a start while it is active is ignored.
     */
    @Volatile private var campaign: Job? = null

    // ─── LIFECYCLE ───────────────────────────────────────────────────────

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            // The run's own finally publishes the end once its calls are hung up.
            campaign?.cancel()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        if (campaign?.isActive == true) return START_NOT_STICKY

        startForeground(1, buildNotification("Campagna in corso"), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        CampaignState.running.value = true
        CampaignState.status.value = "Avvio campagna..."
        campaign = scope.launch { runCampaign() }
        // A campaign killed with the process is not resumed on its own.
        return START_NOT_STICKY
    }

    private suspend fun runCampaign() {
        val config = SettingsStore(this).load()
        val contacts = ContactStore(this).load()
        try {
            val routes = routeLines(config)
            if (routes.isEmpty()) {
                CampaignState.status.value = "Nessuna linea pronta"
                return
            }
            val router = LineRouter(routes.map { it.second })
            // A cap of 0 means every channel of the lines taking part.
            val cfg = if (config.maxParallel > 0) config else config.copy(maxParallel = router.totalCapacity)
            val guard = TransferGuard()
            CampaignEngine(
                placer = router,
                sink = OutcomeLog(this),
                clock = System::currentTimeMillis,
                sleep = { delay(it) },
                simLabel = routes.joinToString(" + ") { it.first },
                onProgress = { CampaignState.status.value = describe(it) },
                abortOn = { guard.observe(it.outcome) },
                onPhase = CampaignState::update,
            ).run(contacts, cfg)
        } catch (e: CancellationException) {
            CampaignState.status.value = "Campagna fermata"
            throw e
        } finally {
            CampaignState.running.value = false
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * The lines that take part, by the same rule as MainActivity's launch checks: the SIM in
     * CELLULAR mode, or in MIXED mode when the "cell" line is outgoing; each SIP line that is
     * outgoing, complete and verified in SIP and MIXED mode, once registered. Each comes with the
     * label written in the log's sim column.
     */
    private suspend fun routeLines(config: DialerConfig): List<Pair<String, RouteLine>> {
        val lineStore = LineStore(this)
        val usesSip = config.mode == DialMode.SIP || config.mode == DialMode.MIXED
        val usesCell = config.mode == DialMode.CELLULAR || config.mode == DialMode.MIXED
        val lines = mutableListOf<Pair<String, RouteLine>>()

        if (usesCell && (config.mode == DialMode.CELLULAR || lineStore.use(Lines.CELLULAR).outgoing)) {
            val sim = SimDetector(this).resolve(config.simSubscriptionId)
            val cell = lineStore.use(Lines.CELLULAR)
            lines += (sim?.label ?: Lines.title(Lines.CELLULAR)) to RouteLine(Lines.CELLULAR,
                cell.weight, cell.maxParallel, TelecomCallPlacer(this, handleProvider = { sim?.handle }))
        }
        if (usesSip) {
            val prompts = PromptStore(this)
            // One pool for every line, so an operator is never rung by two calls at once.
            val pool = OperatorPool()
            for (def in Lines.sip.filter { lineStore.use(it.id).outgoing }) {
                val store = SipSettingsStore(this, def.id)
                val account = store.loadAccount()
                if (!account.isComplete() || !store.isVerified()) continue
                val client = SipRuntime[this, def.id]
                CampaignState.status.value = "Registrazione ${def.title}..."
                val report = SipRegistrar.registerWithFallback(client, account)
                if (!report.ok) {
                    CampaignState.status.value = "${def.title}: ${report.message}"
                    continue
                }
                val use = lineStore.use(def.id)
                lines += def.title to RouteLine(def.id, use.weight, use.maxParallel, SipCallPlacer(
                    client = client,
                    account = { store.loadAccount() },
                    ivrConfig = { ivrConfig(store, prompts) },
                    promptPath = { prompts.path(it) ?: "" },
                    connector = OperatorConnector(client, pool, prompts::path, { store.handoffSettings() }),
                ))
            }
        }
        return lines
    }

    /** The status line for each step of the run, with times in the device's zone. */
    private fun describe(p: Progress): String = when (p) {
        is Progress.Dialing -> "Chiamo ${p.contact.number} (tentativo ${p.attempt}, in coda ${p.remaining})"
        is Progress.WaitingRetry -> "In attesa dei richiami fino alle ${hhmm(p.untilMs)}"
        is Progress.WaitingWindow -> "Fuori dalla fascia oraria, riprende alle ${hhmm(p.untilMs)}"
        is Progress.Pausing -> "Pausa fra le chiamate"
        Progress.Finished -> "Campagna completata"
        is Progress.Aborted -> "Campagna interrotta: ${p.reason}"
    }

    private fun hhmm(ms: Long): String =
        DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))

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
        ongoingNotice(CHANNEL, "Campagna", "NEXUS DIALER — Campagna", text)

    companion object {
        const val ACTION_STOP = "com.mp.nexusautodialer.CAMPAIGN_STOP"
        private const val CHANNEL = "campaign"

        /**
         * Starts the campaign with the saved settings and contacts. MainActivity calls it only
         * after its launch checks (licence first).
         */
        fun start(c: Context): ComponentName? = c.startForegroundService(
            Intent(c, CampaignService::class.java),
        )

        /** Stops the campaign and hangs up every call through onStartCommand's ACTION_STOP. */
        fun stop(c: Context): ComponentName? = c.startService(
            Intent(c, CampaignService::class.java).setAction(ACTION_STOP),
        )
    }
}

/**
 * The IVR as saved in the SIP settings (shared by every line): keys 1-4 with their targets, the
 * menu timeout and repeats, and the optional prompts present in the audio library.
 */
internal fun ivrConfig(store: SipSettingsStore, prompts: PromptStore) = IvrConfig(
    menu = listOf(
        IvrTarget('1', "operatori", store.operatorTarget(), CallOutcome.IVR_OPERATOR),
        IvrTarget('2', "amministrazione", store.adminTarget(), CallOutcome.IVR_ADMIN),
        IvrTarget('3', "operatore 3", store.target3(), CallOutcome.IVR_OPERATOR_3),
        IvrTarget('4', "operatore 4", store.target4(), CallOutcome.IVR_OPERATOR_4),
    ).filter { it.destination.isNotBlank() },
    menuTimeoutSec = store.menuTimeoutSec(),
    maxMenuRepeats = store.maxRepeats(),
    hasGreeting = prompts.path(PromptKind.GREETING) != null,
    hasGoodbye = prompts.path(PromptKind.GOODBYE) != null,
    hasBusyPrompt = prompts.path(PromptKind.BUSY) != null,
)
