/*
 * Builds the main screen in code and runs the whole flow from setup to launch of a dialing
 * campaign: a seven-tile setup wizard, mode cards, SIM choice, campaign parameters, a PC gateway
 * connection and an outcome log. Form fields are filled once from SettingsStore in onCreate.
 * refresh() rereads the stores, the SIM detector, the dialer role and the permissions, then
 * rebuilds the preflight list, SIM radio buttons, wizard tiles and log; it runs on each resume,
 * after onboarding or CSV import, and on each mode change. Launch goes through onStartCampaign,
 * ordered guards in startCampaignChecked and validation in readConfig, then saves the config and
 * starts CampaignService. Live calls, campaign status and gateway status arrive through flows
 * collected in a main-thread scope that onDestroy cancels.
 */
package com.mp.nexusautodialer.ui

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.mp.nexusautodialer.R
import com.mp.nexusautodialer.data.ContactStore
import com.mp.nexusautodialer.data.LicenseStore
import com.mp.nexusautodialer.data.LineStore
import com.mp.nexusautodialer.data.OutcomeLog
import com.mp.nexusautodialer.data.PromptStore
import com.mp.nexusautodialer.data.SettingsStore
import com.mp.nexusautodialer.data.SipSettingsStore
import com.mp.nexusautodialer.domain.AllowedWindow
import com.mp.nexusautodialer.domain.CallPhase
import com.mp.nexusautodialer.domain.CsvContacts
import com.mp.nexusautodialer.domain.DialMode
import com.mp.nexusautodialer.domain.DialerConfig
import com.mp.nexusautodialer.domain.LicenseState
import com.mp.nexusautodialer.domain.LineDef
import com.mp.nexusautodialer.domain.Lines
import com.mp.nexusautodialer.domain.OperatorGroups
import com.mp.nexusautodialer.domain.PhoneNumbers
import com.mp.nexusautodialer.domain.Preflight
import com.mp.nexusautodialer.domain.PreflightInput
import com.mp.nexusautodialer.domain.PromptKind
import com.mp.nexusautodialer.service.CampaignService
import com.mp.nexusautodialer.service.CampaignState
import com.mp.nexusautodialer.service.GatewayNodeService
import com.mp.nexusautodialer.service.GatewayState
import com.mp.nexusautodialer.service.LiveCall
import com.mp.nexusautodialer.telecom.SimDetector
import com.mp.nexusautodialer.telecom.SimInfo
import java.time.DayOfWeek
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : Activity() {

    /**
     * Main-thread scope for flow collectors and licence refreshes. SupervisorJob keeps one failing
     * child from cancelling the others. onDestroy cancels the whole scope, so no collector
     * outlives the views it writes to.
     */
    private val ui = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var settings: SettingsStore
    private lateinit var contacts: ContactStore
    private lateinit var log: OutcomeLog

    internal lateinit var statusText: TextView
    internal lateinit var gatewayPill: TextView
    private lateinit var systemPill: TextView
    private lateinit var preflightText: TextView
    private lateinit var linesText: TextView
    private lateinit var contactsText: TextView
    /**
     * Nullable rather than lateinit so refreshLog can skip quietly if the log view has not been
     * built yet.
     */
    private var logText: TextView? = null
    private lateinit var simGroup: RadioGroup

    private lateinit var cellBox: CheckBox

    /**
     * Nullable so renderLive returns early if a call update arrives before the campaign card has
     * created this box.
     */
    private var liveBox: LinearLayout? = null

    /**
     * Labels of the six progress stages. stepIndex returns an index into this list, so the list
     * and that mapping must keep the same length and order.
     */
    private val flowSteps = listOf("Chiama", "Squilla", "Risponde", "Audio/Menu", "Tasto", "Fine")
    /**
     * SIMs shown in the last refresh, capped at two by refresh.
     */
    private var sims = emptyList<SimInfo>()

    /**
     * Writes the phone-network line entry "cell" back to LineStore, keeping its other fields. The
     * outgoing flag comes from the checkbox. The weight comes from the quota field and falls back
     * to 1 when the field is empty or not a number, for example "" or "x" gives weight 1. Callers
     * are the checkbox listener and startCampaignChecked; the latter calls it so the launch checks
     * read the current checkbox state.
     */
    private fun saveCell() {
        val u = LineStore(this)
        u.save(Lines.CELLULAR, u.use(Lines.CELLULAR).copy(
            outgoing = cellBox.isChecked,
            weight = fCellWeight.text.toString().toIntOrNull() ?: 1))
    }

    private lateinit var fOperator: EditText
    private lateinit var fAttempts: EditText
    private lateinit var fRetryMin: EditText
    private lateinit var fPause: EditText
    private lateinit var fRing: EditText
    private lateinit var fCellWeight: EditText
    private lateinit var fParallel: EditText
    private lateinit var fStart: EditText
    private lateinit var fEnd: EditText
    /**
     * One checkbox per DayOfWeek, added in ordinal order (Monday first). readConfig looks boxes up
     * by DayOfWeek.ordinal, so this order must not change.
     */
    private val dayBoxes = mutableListOf<CheckBox>()
    private lateinit var fHideCallerId: CheckBox
    private lateinit var fGatewayUrl: EditText
    private lateinit var fGatewayToken: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = SettingsStore(this)
        contacts = ContactStore(this)
        log = OutcomeLog(this)

        // The onboarding screen opens on top, but the page below is still built. When onboarding
        // returns, onActivityResult calls refresh with REQ_ONBOARDING.
        if (!settings.isConsentConfirmed()) {
            startActivityForResult(Intent(this, ConsentActivity::class.java), REQ_ONBOARDING)
        }

        // Snapshot used only to fill the initial field values. Later reads go back to
        // settings.load(), so they see any changes saved since.
        val cfg = settings.load()

        val page = buildPage {
            // Header
            addView(buildRow {
                // App Icon
                val ivIcon = ImageView(ctx()).apply {
                    setImageResource(R.mipmap.ic_launcher)
                    val s = dp(60)
                    layoutParams = LinearLayout.LayoutParams(s, s).apply { marginEnd = dp(14) }
                }
                addView(ivIcon)

                val textLayout = LinearLayout(ctx()).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                }
                textLayout.addView(TextView(ctx()).apply {
                    text = "NEXUS DIALER"; textSize = 26f; letterSpacing = 0.04f
                    typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                    setTextColor(NexusTheme.TEXT)
                })
                textLayout.addView(TextView(ctx()).apply {
                    text = "Auto-dialer SIM · eSIM · VoIP"; textSize = 13.5f
                    setTextColor(NexusTheme.CYAN)
                })
                addView(textLayout)
                systemPill = buildStatusPill("PRONTO", "✅", NexusTheme.SURFACE_ALT, NexusTheme.EMERALD)
                addView(systemPill)
            })

            // Gradient divider
            addView(View(ctx()).apply {
                layoutParams = LinearLayout.LayoutParams(-1, dp(1)).apply { topMargin = dp(18); bottomMargin = dp(18) }
                background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(
                    NexusTheme.CYAN.withAlpha(0.7f), NexusTheme.VIOLET.withAlpha(0.4f), NexusTheme.VIOLET.withAlpha(0.0f)
                ))
            })

            // Wizard di configurazione (7 tappe, in ordine): ogni tessera
            // porta direttamente alla schermata giusta.
            addView(buildSectionCard("Configura in 7 passi",
                "Tocca una tessera: quando sono tutte verdi puoi avviare", "🚀") {
                stepLicense = bigTile(ctx(), "🔒", "1 · Licenza", "Attiva questo telefono") {
                    startActivity(Intent(ctx(), LicenseActivity::class.java))
                }
                stepConsent = bigTile(ctx(), "🛡️", "2 · Consensi", "Permessi e app telefono") {
                    ctx().startActivityForResult(Intent(ctx(), ConsentActivity::class.java), REQ_ONBOARDING)
                }
                stepLines = bigTile(ctx(), "🌐", "3 · Linee", "SIM o provider VoIP") {
                    startActivity(Intent(ctx(), SipActivity::class.java))
                }
                // Operator destinations are edited on the same SIP screen as the lines, so tiles 3
                // and 4 both open SipActivity.
                stepOperators = bigTile(ctx(), "🎧", "4 · Operatori", "Chi risponde ai tasti 1 e 2") {
                    startActivity(Intent(ctx(), SipActivity::class.java))
                }
                stepAudio = bigTile(ctx(), "🎤", "5 · Messaggi", "Benvenuto, menu, attesa") {
                    startActivity(Intent(ctx(), AudioLibraryActivity::class.java))
                }
                stepList = bigTile(ctx(), "📋", "6 · Lista numeri", "Carica TXT o CSV") {
                    ctx().startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQ_CSV)
                }
                stepCampaign = bigTile(ctx(), "📅", "7 · Campagna", "Modalità, orari, tentativi") {
                    // Scrolls the page to the campaign card. campaignCard is assigned further down
                    // in onCreate, so it is set by the time a tile can be tapped; the null-safe
                    // call covers any earlier tap.
                    campaignCard?.let { pageScroll.smoothScrollTo(0, it.top) }
                }
                addView(tileGrid(ctx(),
                    listOf(stepLicense.view, stepConsent.view, stepLines.view, stepOperators.view,
                        stepAudio.view, stepList.view, stepCampaign.view)))
                // Same action as the start button in the campaign card, so the user can launch
                // from the wizard without scrolling.
                val startBtn = buildPrimaryButton("AVVIA CAMPAGNA", "▶", NexusTheme.EMERALD, NexusTheme.DARK_TEXT) {
                    onStartCampaign()
                }
                addView(startBtn)
            })

            // Modalità di Chiamata
            addView(buildSectionCard("Modalità di chiamata",
                "Scegli come effettuare le chiamate della campagna", "📞") {
                // Turns the stored mode into card ids 1/2/3. selectedMode does the reverse, so
                // both mappings must change together. Any mode other than SIP or MIXED shows as
                // the cellular card.
                modeSelectedId = when (cfg.mode) {
                    DialMode.SIP -> 2
                    DialMode.MIXED -> 3
                    else -> 1
                }
                // buildModeCard appends to modeCards, so the list is cleared first to keep exactly
                // these three cards.
                modeCards.clear()
                val cellCard = buildModeCard("Rete cellulare", "📲", "SIM/eSIM + passaggio operatore", 1, DialMode.CELLULAR)
                addView(cellCard)
                val sipCard = buildModeCard("Linee SIP", "🔌", "Voce registrata + menu 1/2/3/4", 2, DialMode.SIP)
                addView(sipCard)
                val mixedCard = buildModeCard("Misto", "⭐", "Cellulare + linee SIP insieme", 3, DialMode.MIXED)
                addView(mixedCard)

                addView(buildBodyText("Il messaggio vocale e il menu 1/2/3/4 viaggiano " +
                    "sulle linee SIP. Sulla rete cellulare Android non consente all'app " +
                    "di inviare audio né di leggere i tasti: l'app mette il cliente in " +
                    "attesa e collega l'operatore.", NexusTheme.MUTED))
                addView(buildRow {
                    addView(buildSmallBtn("Linee SIP", "⚙️") { startActivity(Intent(ctx(), SipActivity::class.java)) })
                    addView(buildSmallBtn("Libreria audio", "🎵") { startActivity(Intent(ctx(), AudioLibraryActivity::class.java)) })
                })
                // Empty at build time; refresh fills it with one status entry per SIP line.
                linesText = buildBodyText("").also { addView(it) }
                addView(buildRow {
                    addView(LinearLayout(ctx()).apply {
                        orientation = LinearLayout.VERTICAL
                        layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                        // The initial isChecked is set before the listener is attached, so
                        // building the box does not fire saveCell. This matters because saveCell
                        // reads fCellWeight, which does not exist yet at this point.
                        cellBox = CheckBox(ctx()).apply {
                            text = "📱  Usa SIM/eSIM del telefono"; setTextColor(NexusTheme.TEXT)
                            textSize = 15f
                            isChecked = LineStore(ctx()).use(Lines.CELLULAR).outgoing
                            setOnCheckedChangeListener { _, _ -> saveCell() }
                            layoutParams = LinearLayout.LayoutParams(-1, -2)
                            // CheckBox is not a ViewGroup, so addView here resolves to the
                            // enclosing vertical LinearLayout and places the box in that column.
                            // The same pattern adds the EditTexts below.
                            addView(this)
                        }
                    })
                })
                addView(buildRow {
                    addView(LinearLayout(ctx()).apply {
                        orientation = LinearLayout.VERTICAL
                        layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                        addView(TextView(ctx()).apply {
                            text = "Quota cellulare (1-10)"; textSize = 13f
                            typeface = Typeface.DEFAULT_BOLD; setTextColor(NexusTheme.TEXT_DIM)
                        })
                        fCellWeight = EditText(ctx()).apply {
                            // Shows the stored weight of the "cell" line. The value is written
                            // back only through saveCell: when the checkbox changes, or at launch
                            // in a mode that uses the phone network.
                            hint = "1"; setText(LineStore(ctx()).use(Lines.CELLULAR).weight.toString())
                            setTextColor(NexusTheme.TEXT); inputType = InputType.TYPE_CLASS_NUMBER
                            textSize = 15f; background = buildPremiumBg(NexusTheme.BG, NexusTheme.BORDER, 14)
                            setPadding(dp(16), dp(16), dp(16), dp(16))
                            layoutParams = LinearLayout.LayoutParams(-1, -2)
                            addView(this)
                        }
                    })
                })
                addView(buildLabelText("Tetto chiamate contemporanee (vuoto = tutti i canali)"))
                fParallel = EditText(ctx()).apply {
                    // A stored value of 0 or less shows as an empty field. readConfig turns an
                    // empty field back into 0, which the label describes as all channels.
                    hint = "auto"; setText(settings.load().maxParallel.takeIf { it > 0 }?.toString() ?: "")
                    setTextColor(NexusTheme.TEXT); inputType = InputType.TYPE_CLASS_NUMBER
                    textSize = 15f; background = buildPremiumBg(NexusTheme.BG, NexusTheme.BORDER, 14)
                    setPadding(dp(16), dp(16), dp(16), dp(16))
                    layoutParams = LinearLayout.LayoutParams(-1, -2)
                    addView(this)
                }
                addView(buildBodyText("Ogni linea SIP ha i propri canali; la rete cellulare " +
                    "ha 1 linea sola. Nel Misto si dividono secondo le quote.", NexusTheme.MUTED))
                // Filled by refresh with one line per preflight check: ✔ for passed, ✖ for a
                // blocking failure, • for a non-blocking one.
                preflightText = buildBodyText("").also { addView(it) }
            })

            // SIM & eSIM Detection
            addView(buildSectionCard("SIM & eSIM Rilevate",
                "Massimo 2 per telefono, seleziona quella attiva", "📲") {
                // Radio buttons are added by refresh. Their ids are subscriptionId + 1000, and
                // readConfig reverses that offset.
                simGroup = RadioGroup(ctx()).apply { setPadding(0, dp(8), 0, 0) }
                addView(simGroup)
                addView(buildRow {
                    addView(buildSecondaryButton("Aggiorna consensi", "👤") {
                        ctx().startActivityForResult(Intent(ctx(), ConsentActivity::class.java), REQ_ONBOARDING)
                    })
                })
            })

            // Campagna Auto-Dialer
            campaignCard = buildSectionCard("Campagna Auto-Dialer",
                "Importa lista, imposta parametri, avvia", "📅") {

                // Import List
                addView(buildRow {
                    addView(LinearLayout(ctx()).apply {
                        orientation = LinearLayout.VERTICAL
                        layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                        
                        // Placeholder text; refresh replaces it with the current contact count.
                        contactsText = buildBodyText("0 contatti caricati", NexusTheme.CYAN).apply { 
                            textSize = 16f; typeface = Typeface.DEFAULT_BOLD; addView(this) 
                        }
                        
                        addView(buildPrimaryButton("Importa lista numeri (CSV / TXT)", "📋", NexusTheme.SURFACE_ALT, NexusTheme.TEXT) {
                            ctx().startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQ_CSV)
                        }.apply { layoutParams = LinearLayout.LayoutParams(-1, -2) })
                    })
                })

                // Operator Number
                addView(buildRow {
                    addView(LinearLayout(ctx()).apply {
                        orientation = LinearLayout.VERTICAL
                        layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                        addView(TextView(ctx()).apply {
                            text = "Numero operatore (opzionale)"; textSize = 13f
                            typeface = Typeface.DEFAULT_BOLD; setTextColor(NexusTheme.TEXT_DIM)
                        })
                        fOperator = EditText(ctx()).apply {
                            hint = "+39347..."; setText(cfg.operatorNumber); setTextColor(NexusTheme.TEXT)
                            setHintTextColor(Color.parseColor("#6B7A99"))
                            inputType = InputType.TYPE_CLASS_PHONE; textSize = 15f
                            background = buildPremiumBg(NexusTheme.BG, NexusTheme.BORDER, 14)
                            setPadding(dp(16), dp(16), dp(16), dp(16))
                            layoutParams = LinearLayout.LayoutParams(-1, -2)
                            addView(this)
                        }
                    })
                })

                // Saved as soon as it is toggled, apart from readConfig. readConfig also copies it
                // into the config at launch.
                fHideCallerId = CheckBox(ctx()).apply {
                    text = "Nascondi ID chiamante (#31#)"; setTextColor(NexusTheme.TEXT)
                    textSize = 15f
                    isChecked = cfg.hideCallerId
                    // Loads the latest settings before copying so that only the caller-ID flag
                    // changes. Other saved fields are kept even if the form differs.
                    setOnCheckedChangeListener { _, _ -> settings.save(settings.load().copy(hideCallerId = isChecked)) }
                    layoutParams = LinearLayout.LayoutParams(-1, -2)
                    addView(this)
                }
                addView(buildBodyText("Il destinatario vede \"Numero sconosciuto\". Solo rete cellulare.", NexusTheme.MUTED).apply { textSize = 12f })

                // Attempts & Timers
                addView(buildRow {
                    addView(LinearLayout(ctx()).apply {
                        orientation = LinearLayout.VERTICAL
                        layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(10) }
                        addView(TextView(ctx()).apply { text = "Tentativi"; textSize = 13f; typeface = Typeface.DEFAULT_BOLD; setTextColor(NexusTheme.TEXT_DIM) })
                        fAttempts = EditText(ctx()).apply {
                            hint = "2"; setText(cfg.maxAttempts.toString()); setTextColor(NexusTheme.TEXT)
                            inputType = InputType.TYPE_CLASS_NUMBER; textSize = 15f
                            background = buildPremiumBg(NexusTheme.BG, NexusTheme.BORDER, 14)
                            setPadding(dp(16), dp(16), dp(16), dp(16))
                            layoutParams = LinearLayout.LayoutParams(-1, -2)
                            addView(this)
                        }
                        fPause = EditText(ctx()).apply {
                            hint = "15"; setText(cfg.pauseBetweenCallsSec.toString()); setTextColor(NexusTheme.TEXT)
                            inputType = InputType.TYPE_CLASS_NUMBER; textSize = 15f
                            background = buildPremiumBg(NexusTheme.BG, NexusTheme.BORDER, 14)
                            setPadding(dp(16), dp(16), dp(16), dp(16))
                            layoutParams = LinearLayout.LayoutParams(-1, -2)
                            // Adds the "Pausa (sec)" label to the column (addView resolves to the
                            // LinearLayout, not the EditText) before the field itself, so the
                            // label sits between the two inputs.
                            addView(TextView(ctx()).apply { text = "Pausa (sec)"; textSize = 13f; typeface = Typeface.DEFAULT_BOLD; setTextColor(NexusTheme.TEXT_DIM); setPadding(0, dp(12), 0, 0) })
                            addView(this)
                        }
                    })
                    addView(LinearLayout(ctx()).apply {
                        orientation = LinearLayout.VERTICAL
                        layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(10) }
                        addView(TextView(ctx()).apply { text = "Ritardo retry (min)"; textSize = 13f; typeface = Typeface.DEFAULT_BOLD; setTextColor(NexusTheme.TEXT_DIM) })
                        fRetryMin = EditText(ctx()).apply {
                            // Stored in seconds, shown in whole minutes by integer division. For
                            // example 1800 s shows "30". readConfig multiplies by 60 again.
                            hint = "30"; setText((cfg.retryDelaySec / 60).toString()); setTextColor(NexusTheme.TEXT)
                            inputType = InputType.TYPE_CLASS_NUMBER; textSize = 15f
                            background = buildPremiumBg(NexusTheme.BG, NexusTheme.BORDER, 14)
                            setPadding(dp(16), dp(16), dp(16), dp(16))
                            layoutParams = LinearLayout.LayoutParams(-1, -2)
                            addView(this)
                        }
                        fRing = EditText(ctx()).apply {
                            hint = "25"; setText(cfg.ringTimeoutSec.toString()); setTextColor(NexusTheme.TEXT)
                            inputType = InputType.TYPE_CLASS_NUMBER; textSize = 15f
                            background = buildPremiumBg(NexusTheme.BG, NexusTheme.BORDER, 14)
                            setPadding(dp(16), dp(16), dp(16), dp(16))
                            layoutParams = LinearLayout.LayoutParams(-1, -2)
                            addView(TextView(ctx()).apply { text = "Squillo max (sec)"; textSize = 13f; typeface = Typeface.DEFAULT_BOLD; setTextColor(NexusTheme.TEXT_DIM); setPadding(0, dp(12), 0, 0) })
                            addView(this)
                        }
                    })
                })

                // Time Window Schedule
                addView(buildRow {
                    addView(LinearLayout(ctx()).apply {
                        orientation = LinearLayout.VERTICAL
                        layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(10) }
                        addView(TextView(ctx()).apply { text = "Inizio (HH:mm)"; textSize = 13f; typeface = Typeface.DEFAULT_BOLD; setTextColor(NexusTheme.TEXT_DIM) })
                        fStart = EditText(ctx()).apply {
                            // fmt pads to HH:mm. readConfig reparses this text when the campaign
                            // starts.
                            hint = "09:00"; setText(cfg.window.start.fmt()); setTextColor(NexusTheme.TEXT)
                            textSize = 15f; background = buildPremiumBg(NexusTheme.BG, NexusTheme.BORDER, 14)
                            setPadding(dp(16), dp(16), dp(16), dp(16))
                            layoutParams = LinearLayout.LayoutParams(-1, -2)
                            addView(this)
                        }
                    })
                    addView(LinearLayout(ctx()).apply {
                        orientation = LinearLayout.VERTICAL
                        layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(10) }
                        addView(TextView(ctx()).apply { text = "Fine (HH:mm)"; textSize = 13f; typeface = Typeface.DEFAULT_BOLD; setTextColor(NexusTheme.TEXT_DIM) })
                        fEnd = EditText(ctx()).apply {
                            hint = "19:00"; setText(cfg.window.end.fmt()); setTextColor(NexusTheme.TEXT)
                            textSize = 15f; background = buildPremiumBg(NexusTheme.BG, NexusTheme.BORDER, 14)
                            setPadding(dp(16), dp(16), dp(16), dp(16))
                            layoutParams = LinearLayout.LayoutParams(-1, -2)
                            addView(this)
                        }
                    })
                })

                // Active Days selector
                addView(buildLabelText("Giorni attivi"))
                // Letters indexed by DayOfWeek.ordinal, where MONDAY is 0 and SUNDAY is 6. Two
                // entries are "M" (Tuesday and Wednesday).
                val dayNames = listOf("L", "M", "M", "G", "V", "S", "D")
                addView(buildRow { setGravity(Gravity.CENTER_VERTICAL)
                    DayOfWeek.values().forEach { d ->
                        CheckBox(ctx()).apply {
                            text = dayNames[d.ordinal]; setTextColor(NexusTheme.TEXT)
                            textSize = 14f
                            // Ticks the day when the stored allowed window includes it.
                            isChecked = d in cfg.window.days
                            setPadding(0, 0, 0, 0)
                            layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                            dayBoxes.add(this)
                            addView(this)
                        }
                    }
                })

                // The CampaignState.status collector in onCreate overwrites this text with each
                // status.
                statusText = buildBodyText("Stato: Inattiva", NexusTheme.EMERALD).apply {
                    textSize = 16f; typeface = Typeface.DEFAULT_BOLD; addView(this)
                }
                // Container for live call rows. renderLive clears and refills it on every
                // call-list update.
                liveBox = LinearLayout(ctx()).apply { orientation = LinearLayout.VERTICAL }.also { addView(it) }

                addView(buildPrimaryButton("AVVIA CAMPAGNA", "▶", NexusTheme.EMERALD, NexusTheme.DARK_TEXT) {
                    onStartCampaign()
                })

                addView(buildPrimaryButton("FERMA CAMPAGNA", "■", NexusTheme.SURFACE_ALT, NexusTheme.ROSE) {
                    // Stopping needs no checks and does not touch the saved config.
                    CampaignService.stop(this@MainActivity)
                })
            }
            // Assigned just above, so the !! cannot fail here.
            addView(campaignCard!!)

            // PC Gateway section
            addView(buildSectionCard("PC Gateway (facoltativo)",
                "Solo se coordini più telefoni da un computer", "🔌") {
                addView(buildRow {
                    addView(LinearLayout(ctx()).apply {
                        orientation = LinearLayout.VERTICAL
                        layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                        addView(buildLabelText("URL WebSocket"))
                        fGatewayUrl = EditText(ctx()).apply {
                            hint = "ws://192.168.1.100:8765/ws/node"; setText(settings.gatewayUrl())
                            setTextColor(NexusTheme.TEXT); setHintTextColor(Color.parseColor("#6B7A99"))
                            textSize = 15f; background = buildPremiumBg(NexusTheme.BG, NexusTheme.BORDER, 14)
                            setPadding(dp(16), dp(16), dp(16), dp(16))
                            layoutParams = LinearLayout.LayoutParams(-1, -2)
                            addView(this)
                        }
                    })
                })
                addView(buildRow {
                    addView(LinearLayout(ctx()).apply {
                        orientation = LinearLayout.VERTICAL
                        layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                        addView(buildLabelText("Token Pairing"))
                        fGatewayToken = EditText(ctx()).apply {
                            hint = "NXD-..."; setText(settings.gatewayToken()); setTextColor(NexusTheme.TEXT)
                            setHintTextColor(Color.parseColor("#6B7A99")); textSize = 15f
                            background = buildPremiumBg(NexusTheme.BG, NexusTheme.BORDER, 14)
                            setPadding(dp(16), dp(16), dp(16), dp(16))
                            layoutParams = LinearLayout.LayoutParams(-1, -2)
                            addView(this)
                        }
                    })
                })
                addView(buildPrimaryButton("Connetti al PC", "🔌", NexusTheme.CYAN, NexusTheme.DARK_TEXT) {
                    // The URL and token are saved before the service starts, so they are stored
                    // before GatewayNodeService.start is called.
                    settings.saveGateway(fGatewayUrl.text.toString(), fGatewayToken.text.toString())
                    GatewayNodeService.start(this@MainActivity)
                })
                addView(buildRow {
                    // Starts as OFFLINE. The GatewayState.status collector then sets its text to
                    // each gateway status.
                    gatewayPill = buildStatusPill("OFFLINE", "🔒", NexusTheme.SURFACE_ALT, NexusTheme.MUTED).also {
                        it.layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(10) }
                        addView(it)
                    }
                    addView(buildSecondaryButton("Disconnetti", "■", NexusTheme.SURFACE_ALT, NexusTheme.TEXT) {
                        GatewayNodeService.stop(this@MainActivity)
                    }.apply { layoutParams = LinearLayout.LayoutParams(-2, -2) })
                })
            })

            // Registro Esiti Live
            addView(buildSectionCard("Registro Esiti Live",
                "Chiamate in corso e storico", "💬") {
                addView(buildRow {
                    addView(buildSecondaryButton("Esporta CSV", "📊") { exportLog() })
                })
                val logView = TextView(ctx()).apply {
                    textSize = 13f; typeface = Typeface.MONOSPACE
                    setTextColor(NexusTheme.TEXT_DIM)
                    setPadding(dp(4), dp(4), dp(4), dp(4))
                    layoutParams = LinearLayout.LayoutParams(-1, -2)
                }
                // Saved so refreshLog can fill it. It sits inside a ScrollView with a fixed height
                // of 180dp, so long logs scroll inside the card.
                logText = logView
                val scrollView = ScrollView(ctx()).apply {
                    background = buildPremiumBg(NexusTheme.BG, NexusTheme.BORDER, 14)
                    setPadding(dp(12), dp(12), dp(12), dp(12))
                    layoutParams = LinearLayout.LayoutParams(-1, dp(180)).apply { topMargin = dp(10) }
                    addView(logView)
                }
                addView(scrollView)
            })
        }
        // The collectors below write to views built in buildPage, so they start only after the
        // page exists.
        setContentView(page)

        // Each flow value replaces the whole live list. Collection runs on the main dispatcher
        // until onDestroy cancels the scope.
        ui.launch { CampaignState.calls.collect(MainActivityLiveCollector(this@MainActivity)) }
        ui.launch { CampaignState.status.collect(MainActivityStatusCollector(this@MainActivity)) }
        ui.launch { GatewayState.status.collect(MainActivityGatewayCollector(this@MainActivity)) }
    }

    // ---- Mode selector -------------------------------------------------

    private var modeSelectedId = 1
    private val modeCards = mutableListOf<ModeCard>()
    /**
     * Wizard tiles created in onCreate. refreshSteps checks stepConsent.isInitialized before using
     * any of them.
     */
    private lateinit var stepLicense: Tile
    private lateinit var stepConsent: Tile
    private lateinit var stepLines: Tile
    private lateinit var stepOperators: Tile
    private lateinit var stepAudio: Tile
    private lateinit var stepList: Tile
    private lateinit var stepCampaign: Tile
    private var campaignCard: LinearLayout? = null
    /**
     * Assigned by buildPage. The campaign tile uses it to scroll to the campaign card.
     */
    private lateinit var pageScroll: ScrollView

    /**
     * Keeps the views of one mode card so renderModeSelection can restyle them without searching
     * the layout.
     */
    private class ModeCard(
        val id: Int,
        val card: LinearLayout,
        val icon: TextView,
        val title: TextView,
        val subtitle: TextView,
        val indicator: TextView
    )

    /**
     * Builds one selectable mode row and adds it to modeCards. A click saves the mode at once,
     * merged into the latest settings, then restyles the cards and calls refresh so the preflight
     * and wizard state follow the new mode.
     */
    private fun buildModeCard(
        title: String,
        icon: String,
        subtitle: String,
        id: Int,
        mode: DialMode
    ): LinearLayout {
        val iconHolder = iconBadge(ctx(), icon, 54)

        val titleView = TextView(ctx()).apply {
            text = title
            textSize = 17f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(NexusTheme.TEXT)
        }
        val subtitleView = TextView(ctx()).apply {
            text = subtitle
            textSize = 12f
            setTextColor(NexusTheme.MUTED)
            setPadding(0, dp(2), 0, 0)
        }
        val indicator = TextView(ctx()).apply {
            text = "○"
            textSize = 24f
            setTextColor(NexusTheme.MUTED)
        }

        val card = LinearLayout(ctx()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = buildPremiumBg(NexusTheme.SURFACE, NexusTheme.BORDER, 18)
            setPadding(dp(16), dp(16), dp(18), dp(16))
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) }
            addView(iconHolder)
            addView(LinearLayout(ctx()).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                addView(titleView)
                addView(subtitleView)
            })
            addView(indicator)
            setOnClickListener {
                modeSelectedId = id
                settings.save(settings.load().copy(mode = mode))
                renderModeSelection()
                refresh()
            }
        }
        modeCards.add(ModeCard(id, card, iconHolder, titleView, subtitleView, indicator))
        return card
    }

    /**
     * Styles only the card whose id equals modeSelectedId as selected: gradient background, cyan
     * title, filled dot and full icon opacity. All others get the plain surface, muted colours and
     * an icon at 55% opacity.
     */
    private fun renderModeSelection() {
        modeCards.forEach { card ->
            val selected = card.id == modeSelectedId
            card.card.background = if (selected) {
                gradientBg(intArrayOf(
                    NexusTheme.CYAN.withAlpha(0.18f),
                    NexusTheme.VIOLET.withAlpha(0.14f)
                ), 18, NexusTheme.CYAN)
            } else {
                buildPremiumBg(NexusTheme.SURFACE, NexusTheme.BORDER, 18)
            }
            card.icon.alpha = if (selected) 1.0f else 0.55f
            card.indicator.text = if (selected) "●" else "○"
            card.indicator.setTextColor(if (selected) NexusTheme.CYAN else NexusTheme.MUTED)
            card.title.setTextColor(if (selected) NexusTheme.CYAN else NexusTheme.TEXT)
            card.subtitle.setTextColor(if (selected) NexusTheme.TEXT_DIM else NexusTheme.MUTED)
        }
    }

    /**
     * Reverse of the mapping in onCreate. Any id other than 2 or 3 falls back to CELLULAR.
     */
    private fun selectedMode(): DialMode = when (modeSelectedId) {
        2 -> DialMode.SIP
        3 -> DialMode.MIXED
        else -> DialMode.CELLULAR
    }


    /**
     * Weight 1 with zero width, so buttons in the same row share its width equally.
     */
    private fun buildSmallBtn(t: String, icon: String, onClick: (View) -> Unit): Button {
        return Button(ctx()).apply {
            text = "$icon  $t"; textSize = 13f
            typeface = Typeface.DEFAULT_BOLD; isAllCaps = false
            setTextColor(NexusTheme.TEXT)
            background = buildPremiumBg(NexusTheme.SURFACE_ALT, NexusTheme.BORDER, 14)
            setPadding(dp(16), dp(12), dp(16), dp(12))
            layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply { 
                marginEnd = dp(10); topMargin = dp(8) 
            }
            setOnClickListener(onClick)
        }
    }

    /**
     * refresh runs on every resume so the screen reflects changes made on other screens. Then, if
     * the licence store asks for it, a licence refresh runs in the background and refresh runs
     * again afterwards.
     */
    override fun onResume() {
        super.onResume(); refresh()
        // La licenza si ricontrolla quando il negozio locale lo richiede.
        val licenseStore = LicenseStore(this)
        if (licenseStore.needsRefresh()) ui.launch { MainActivityResumeAction(licenseStore, this@MainActivity).run() }
    }
    /**
     * Cancelling first stops the collectors and pending licence refreshes before the activity is
     * destroyed.
     */
    override fun onDestroy() { ui.cancel(); super.onDestroy() }

    /**
     * Two-digit hours and minutes, for example 9:05 gives "09:05", the form readConfig parses.
     */
    private fun LocalTime.fmt() = "%02d:%02d".format(hour, minute)

    // ---- Interface state -----------------------------------------------

    fun refresh() {
        // Reads the live system state (dialer role, runtime permissions, SIMs, line settings,
        // prompts) instead of cached values, because it can change while the user is on other
        // screens.
        val roleHeld = getSystemService(RoleManager::class.java).isRoleHeld(RoleManager.ROLE_DIALER)
        val permsGranted = ConsentActivity.PERMS.all {
            checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }
        val sipStore = SipSettingsStore(this)
        val lineStore = LineStore(this)
        // Only SIP lines whose usage entry marks them for outgoing calls count, both for preflight
        // and for the wizard tiles.
        val outLines = Lines.sip.filter { lineStore.use(it.id).outgoing }
        val promptStore = PromptStore(this)
        val mode = selectedMode()

        // Gathers inputs for Preflight.check for the mode now selected. keyTargets counts
        // how many of the operator and admin targets are not blank, from 0 to 2.
        // sipVerified is true if any outgoing line is verified.
        val preflightInput = PreflightInput(
            mode = mode,
            consentConfirmed = settings.isConsentConfirmed(),
            contacts = contacts.load().size,
            isDefaultDialer = roleHeld,
            phonePermissions = permsGranted,
            simDetected = SimDetector(this).detect().isNotEmpty(),
            sipAccountComplete = outLines.any { SipSettingsStore(this, it.id).loadAccount().isComplete() },
            micPermission = checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED,
            menuPrompt = promptStore.path(PromptKind.MENU) != null,
            greetingPrompt = promptStore.path(PromptKind.GREETING) != null,
            goodbyePrompt = promptStore.path(PromptKind.GOODBYE) != null,
            keyTargets = listOf(sipStore.operatorTarget(), sipStore.adminTarget())
                .count { it.isNotBlank() },
            sipVerified = outLines.any { SipSettingsStore(this, it.id).isVerified() }
        )
        val checks = Preflight.check(preflightInput)

        // Each line gets a tag. An incomplete account gives "non collegata". An unverified one
        // gives "da verificare". Otherwise the tag lists its uses, for example outgoing with
        // weight 2 plus incoming gives "uscita x2+ricezione", and no use gives "collegata, non
        // usata".
        linesText.text = "Linee SIP: " + Lines.sip.joinToString(" · ") {
            val use = lineStore.use(it.id)
            val store = SipSettingsStore(this, it.id)
            val desc = when {
                !store.loadAccount().isComplete() -> "non collegata"
                !store.isVerified() -> "da verificare"
                else -> listOfNotNull(
                    if (use.outgoing) "uscita x${use.weight}" else null,
                    if (use.incoming) "ricezione" else null
                ).joinToString("+").ifEmpty { "collegata, non usata" }
            }
            "${it.title} [$desc]"
        }

        // Preflight.ready decides the header pill: green PRONTO when ready, amber SETUP otherwise.
        // Pill text and border colour change together.
        val ready = Preflight.ready(checks)
        preflightText.text = checks.joinToString("\n") { c ->
            val mark = when {
                c.ok -> "✔"
                c.blocking -> "✖"
                else -> "•"
            }
            "$mark ${c.label}" + if (!c.ok && c.hint.isNotEmpty()) " — ${c.hint}" else ""
        }
        systemPill.text = if (ready) "PRONTO" else "SETUP"
        val pillColor = if (ready) NexusTheme.EMERALD else NexusTheme.AMBER
        systemPill.setTextColor(pillColor)
        systemPill.background = buildPremiumBg(NexusTheme.SURFACE_ALT, pillColor, 24)

        // A SIM the user has checked and not yet saved stays checked; the saved one applies only
        // while none is checked, as on the first build.
        val selectedId = simGroup.checkedRadioButtonId.let { if (it == -1) settings.load().simSubscriptionId else it - 1000 }
        // SimDetector runs again here, separately from the presence check above. At most two SIMs
        // are listed.
        sims = SimDetector(this).detect().take(2)
        simGroup.removeAllViews()
        if (sims.isEmpty()) {
            simGroup.addView(buildBodyText("Nessuna SIM/eSIM rilevata", NexusTheme.AMBER).apply { textSize = 15f })
        } else {
            // The saved subscription id goes through resolve, so a SIM can show as checked even if
            // the saved id does not match a listed SIM directly.
            val resolved = SimDetector(this).resolve(selectedId)
            sims.forEach { sim ->
                simGroup.addView(RadioButton(this).apply {
                    // Offset id. For example subscription 3 becomes view id 1003, and readConfig
                    // subtracts 1000 to get 3 back. With no SIM checked, the group reports -1,
                    // which readConfig keeps as -1.
                    id = sim.subscriptionId + 1000
                    text = "📲  ${sim.label}"; setTextColor(NexusTheme.TEXT)
                    textSize = 15f
                    isChecked = resolved != null && sim.subscriptionId == resolved.subscriptionId
                    setPadding(dp(8), dp(8), dp(8), dp(8))
                })
            }
        }

        contactsText.text = "${contacts.load().size} contatti pronti"

        // Wizard di configurazione: ogni tessera riflette lo stato del relativo passo
        refreshSteps(roleHeld, permsGranted, outLines, sipStore, promptStore)

        renderModeSelection()
        refreshLog()
    }

    /** Aggiorna lo stato dei 7 passi del wizard. */
    private fun refreshSteps(
        hasRole: Boolean,
        hasPerms: Boolean,
        outLines: List<LineDef>,
        sipStore: SipSettingsStore,
        prompts: PromptStore
    ) {
        // Returns quietly if called before onCreate has built the tiles. Checking one tile is
        // enough because onCreate creates all seven together.
        if (!::stepConsent.isInitialized) return
        val mode = selectedMode()
        val usesSip = mode == DialMode.SIP || mode == DialMode.MIXED
        val usesCell = mode == DialMode.CELLULAR || mode == DialMode.MIXED

        val lic = LicenseStore(this).state()
        val licenseOk = lic is LicenseState.Active
        stepLicense.setDone(licenseOk, if (licenseOk) "Attiva" else "", "Da attivare")

        // The dialer role is needed only when the mode uses the phone network. Permissions and the
        // consent flag are needed in every mode.
        val consentOk = settings.isConsentConfirmed() && hasPerms && (!usesCell || hasRole)
        stepConsent.setDone(consentOk, "Attivi", "Da attivare")

        // A SIP line is usable only if it is outgoing, has a complete account and is verified.
        // startCampaignChecked uses the same rule.
        val usableSip = outLines.filter { u ->
            val s = SipSettingsStore(this, u.id)
            s.loadAccount().isComplete() && s.isVerified()
        }
        // In MIXED mode either a usable SIP line or a detected SIM is enough. For example no
        // usable lines but one SIM still marks the tile done.
        val linesOk = (usesSip && usableSip.isNotEmpty()) ||
            (usesCell && SimDetector(this).detect().isNotEmpty())
        stepLines.setDone(linesOk, if (usableSip.isNotEmpty())
            usableSip.joinToString(", ") { it.title } else "SIM pronta", "Da collegare")

        // Adds up the entries that OperatorGroups.parse finds in all four key targets. In cellular
        // mode the tile instead checks the single operator number in the settings.
        val opCount = listOf(sipStore.operatorTarget(), sipStore.adminTarget(),
            sipStore.target3(), sipStore.target4())
            .sumOf { OperatorGroups.parse(it).size }
        val opOk = if (usesSip) opCount > 0 else settings.load().operatorNumber.isNotBlank()
        stepOperators.setDone(opOk, if (usesSip) "$opCount operatori" else "Impostato", "Da impostare")

        val menuOk = prompts.path(PromptKind.MENU) != null
        // The menu recording matters only for SIP calls, so in cellular mode the tile counts as
        // done without it.
        stepAudio.setDone(menuOk || !usesSip, if (menuOk) "Menu pronto" else "Non serve (SIM)", "Manca il menu")

        val size = contacts.load().size
        stepList.setDone(size > 0, "$size numeri", "Nessuna lista")

        val modeName = when (mode) {
            DialMode.SIP -> "Modalità VoIP"
            DialMode.MIXED -> "Modalità mista"
            else -> "Modalità SIM"
        }
        // The campaign tile is always marked done and only shows the mode name.
        stepCampaign.setDone(true, modeName, "")
    }

    /** Indice 0-5 nel percorso delle chiamate in uscita. */
    private fun stepIndex(phase: CallPhase): Int = when (phase) {
        CallPhase.QUEUED, CallPhase.DIALING -> 0
        CallPhase.RINGING -> 1
        CallPhase.ANSWERED -> 2
        CallPhase.PLAYING_GREETING, CallPhase.PLAYING_MENU, CallPhase.WAITING_DIGIT -> 3
        CallPhase.TRANSFERRING, CallPhase.HOLD_FOR_OPERATOR, CallPhase.CONFERENCING,
        CallPhase.TALKING, CallPhase.PLAYING_GOODBYE -> 4
        CallPhase.ENDED -> 5
    }

    /**
     * Rebuilds the live box from scratch on each update and shows only the last six calls. An
     * empty list just clears the box, with no header.
     */
    internal fun renderLive(calls: List<LiveCall>) {
        val box = liveBox ?: return
        box.removeAllViews()
        if (calls.isEmpty()) return
        box.addView(buildLabelText("Flusso live chiamate"))
        calls.takeLast(6).forEach { call ->
            val currentStep = stepIndex(call.phase)
            val accentColor = if (call.phase == CallPhase.ENDED) NexusTheme.MUTED else NexusTheme.CYAN

            val cell = LinearLayout(ctx()).apply {
                orientation = LinearLayout.VERTICAL
                background = buildPremiumBg(NexusTheme.SURFACE_ALT, NexusTheme.BORDER, 14)
                setPadding(dp(16), dp(12), dp(16), dp(12))
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) }
            }
            cell.addView(TextView(ctx()).apply {
                text = call.number; textSize = 15f; setTextColor(NexusTheme.TEXT); typeface = Typeface.DEFAULT_BOLD
            })
            // Stages before the current one show ✔, the current one shows its label, later ones
            // show ○. For example RINGING gives index 1: "✔  ●Squilla  ○  ○  ○  ○".
            cell.addView(TextView(ctx()).apply {
                text = flowSteps.indices.joinToString("  ") { i ->
                    when {
                        i == currentStep -> "●${flowSteps[i]}"
                        i < currentStep -> "✔"
                        else -> "○"
                    }
                }
                textSize = 11f; setTextColor(accentColor)
            })
            cell.addView(TextView(ctx()).apply {
                // The phase label, plus the detail text after a dash when there is one.
                text = call.phase.label + if (call.detail.isNotEmpty()) " — ${call.detail}" else ""
                textSize = 13f; setTextColor(NexusTheme.EMERALD)
            })
            box.addView(cell)
        }
    }

    internal fun refreshLog() {
        // Shows the last eight log entries, or a placeholder when there are none.
        logText?.text = log.tail(8).joinToString("\n").ifEmpty { "(nessuna chiamata registrata)" }
    }

    /**
     * Reads the campaign form and returns a config, or null after a toast. Times are left-padded
     * to five characters, so "9:00" becomes "09:00". Start must be strictly before end, so a
     * window crossing midnight is rejected. An empty operator is allowed; otherwise a null from
     * PhoneNumbers.normalize rejects the form.
     */
    private fun readConfig(): DialerConfig? {
        val start = runCatching { LocalTime.parse(fStart.text.toString().trim().padStart(5, '0')) }.getOrNull()
        val end = runCatching { LocalTime.parse(fEnd.text.toString().trim().padStart(5, '0')) }.getOrNull()
        val operator = fOperator.text.toString().trim().let { if (it.isEmpty()) "" else PhoneNumbers.normalize(it) }
        if (start == null || end == null || !start.isBefore(end) || operator == null) {
            toast("Controlla orari (HH:mm) e numero operatore"); return null
        }
        // Minimums: at least 1 attempt, retry and pause at least 0, ring timeout at least 10
        // seconds. For example a ring value of "8" returns null and shows the numeric toast.
        val attempts = fAttempts.readConfigNum(1)
        val retryMin = fRetryMin.readConfigNum(0)
        val pause = fPause.readConfigNum(0)
        val ring = fRing.readConfigNum(10)
        if (attempts == null || retryMin == null || pause == null || ring == null) {
            toast("Controlla i parametri numerici (squillo min 10 s)"); return null
        }
        val days = DayOfWeek.values().filter { dayBoxes[it.ordinal].isChecked }.toSet()
        // Shows the toast and returns null in one expression.
        if (days.isEmpty()) return toast("Seleziona almeno un giorno").let { null }
        val sim = simGroup.checkedRadioButtonId.let { if (it == -1) -1 else it - 1000 }

        // Copies over the latest saved settings, so fields the form does not show keep their
        // stored values.
        return settings.load().copy(
            mode = selectedMode(),
            operatorNumber = operator,
            maxAttempts = attempts,
            retryDelaySec = retryMin * 60,
            pauseBetweenCallsSec = pause,
            ringTimeoutSec = ring,
            window = AllowedWindow(days, start, end),
            simSubscriptionId = sim,
            maxParallel = if (selectedMode() == DialMode.CELLULAR) 1 else
                fParallel.text.toString().toIntOrNull()?.coerceIn(0, 20) ?: 0,
            hideCallerId = fHideCallerId.isChecked
        )
    }

    /**
     * Runs in the main-thread scope so the licence refresh completes before refresh and the launch
     * checks run in the same coroutine.
     */
    private fun onStartCampaign() {
        ui.launch {
            // La licenza si aggiorna prima di ogni avvio.
            LicenseStore(this@MainActivity).refresh()
            refresh()
            startCampaignChecked()
        }
    }

    /**
     * Ordered guards, each returning at the first failure: licence, consent, contacts, SIP lines,
     * menu audio, key targets, microphone, dialer role, permissions, then form validation. The
     * form is read last, so its errors appear only once the environment is ready.
     */
    private fun startCampaignChecked() {
        val roleMgr = getSystemService(RoleManager::class.java)
        val mode = selectedMode()
        val usesSip = mode == DialMode.SIP || mode == DialMode.MIXED
        val usesCell = mode == DialMode.CELLULAR || mode == DialMode.MIXED

        val sipStore = SipSettingsStore(this)
        val lineStore = LineStore(this)

        val outLines = Lines.sip
            .filter { lineStore.use(it.id).outgoing }
            .filter {
                val s = SipSettingsStore(this, it.id)
                s.loadAccount().isComplete() && s.isVerified()
            }
        // Saves the checkbox and quota first, so the lineStore.use("cell") read just below sees
        // the current state.
        if (usesCell) saveCell()
        // La SIM partecipa se scelta come linea d'uscita, oppure sempre in modalità cellulare.
        val cellularParticipates = usesCell &&
            (mode == DialMode.CELLULAR || lineStore.use(Lines.CELLULAR).outgoing)

        if (!LicenseStore(this).isActive) {
            toast("Attiva la licenza di questo telefono per avviare le campagne")
            startActivity(Intent(this, LicenseActivity::class.java)); return
        }
        if (!settings.isConsentConfirmed()) {
            startActivityForResult(Intent(this, ConsentActivity::class.java), REQ_ONBOARDING); return
        }
        if (contacts.load().isEmpty()) { toast("Importa prima una lista di numeri (CSV o TXT)"); return }
        // MIXED mode may run without a ready SIP line if the phone network takes part. SIP-only
        // mode needs at least one.
        if (usesSip && outLines.isEmpty() && !(mode == DialMode.MIXED && cellularParticipates)) {
            toast("Nessuna linea SIP pronta"); return
        }
        // The next three checks apply only when a SIP line will actually dial. MIXED running only
        // on the phone network skips them.
        if (usesSip && outLines.isNotEmpty() &&
            PromptStore(this).path(PromptKind.MENU) == null) {
            toast("Manca l'audio del menu (Libreria audio)"); return
        }
        if (usesSip && outLines.isNotEmpty() &&
            sipStore.operatorTarget().isBlank() && sipStore.adminTarget().isBlank()) {
            toast("Imposta almeno una destinazione dei tasti"); return
        }
        if (usesSip && outLines.isNotEmpty() &&
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) {
            // Asks for the microphone and stops this attempt. Starting again after the grant
            // passes this check.
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 3); return
        }
        if (cellularParticipates && !roleMgr.isRoleHeld(RoleManager.ROLE_DIALER)) {
            toast("Imposta NEXUS DIALER come app telefono predefinita")
            startActivityForResult(Intent(this, ConsentActivity::class.java), REQ_ONBOARDING); return
        }
        if (cellularParticipates && ConsentActivity.PERMS.any {
                checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
            toast("Concedi i permessi richiesti")
            startActivityForResult(Intent(this, ConsentActivity::class.java), REQ_ONBOARDING); return
        }
        // Saved before the service starts, so the stored settings match this launch.
        val cfg = readConfig() ?: return
        settings.save(cfg)
        CampaignService.start(this)
    }

    /**
     * Lets the user choose where to save, with a suggested file name. onActivityResult writes the
     * log there under REQ_EXPORT.
     */
    private fun exportLog() {
        startActivityForResult(
            Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("text/csv").putExtra(Intent.EXTRA_TITLE, "nexus-dialer-esiti.csv"),
            REQ_EXPORT
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Onboarding results always trigger a refresh, whatever the result code, because consents
        // and roles may have changed either way.
        if (requestCode == REQ_ONBOARDING) { refresh(); return }
        // Other requests continue only with a returned URI and RESULT_OK. A cancelled picker does
        // nothing.
        val uri = data?.data ?: return
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            REQ_CSV -> {
                // Reads the whole file as UTF-8. If no stream opens, an empty string is parsed
                // instead.
                val text = contentResolver.openInputStream(uri)?.use {
                    it.readBytes().toString(Charsets.UTF_8)
                } ?: ""
                val result = CsvContacts.parse(text)
                // Stores the parsed contacts, then shows imported, rejected and duplicate counts
                // and refreshes the count and wizard tile.
                contacts.save(result.contacts)
                toast("${result.contacts.size} importati • ${result.rejected} scartati • ${result.duplicates} duplicati")
                refresh()
            }
            REQ_EXPORT -> {
                // Copies the log file's raw bytes into the chosen document. If the log file does
                // not exist, the document is left empty, but the toast still shows.
                contentResolver.openOutputStream(uri)?.use { out ->
                    if (log.file.exists()) log.file.inputStream().use { it.copyTo(out) }
                }
                toast("Registro esiti esportato")
            }
        }
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_LONG).show()

    /**
     * Converts dp to pixels, truncating toward zero. For example at density 1.5, dp(1) gives 1 and
     * dp(16) gives 24.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Keeps the root ScrollView in pageScroll so the campaign tile can scroll it.
     */
    private fun buildPage(build: LinearLayout.() -> Unit): ScrollView {
        pageScroll = page(ctx(), build)
        return pageScroll
    }

    /**
     * Horizontal, vertically centred and full width. Children added in build share its width
     * through their own weights.
     */
    private fun buildRow(build: LinearLayout.() -> Unit): LinearLayout {
        return LinearLayout(ctx()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(-1, -2)
            build()
        }
    }

    private fun buildSectionCard(
        title: String,
        subtitle: String = "",
        icon: String = "⚙️",
        build: LinearLayout.() -> Unit
    ): LinearLayout {
        return sectionCard(ctx(), title, subtitle, icon, build)
    }

    private fun buildLabelText(t: String): TextView {
        return labelText(ctx(), t)
    }

    private fun buildBodyText(t: String, color: Int = NexusTheme.TEXT_DIM): TextView {
        return bodyText(ctx(), t, color)
    }

    private fun buildStatusPill(
        t: String,
        icon: String = "",
        bg: Int = NexusTheme.SURFACE_ALT,
        textColor: Int = NexusTheme.CYAN
    ): TextView {
        return ctx().statusPill(t, icon, bg, textColor)
    }

    private fun buildPrimaryButton(
        t: String,
        icon: String = "",
        fill: Int = NexusTheme.CYAN,
        textColor: Int = NexusTheme.DARK_TEXT,
        onClick: (View) -> Unit
    ): Button {
        return ctx().primaryButton(t, icon, fill, textColor, onClick)
    }

    private fun buildSecondaryButton(
        t: String,
        icon: String = "",
        fill: Int = NexusTheme.SURFACE_ALT,
        textColor: Int = NexusTheme.TEXT,
        onClick: (View) -> Unit
    ): Button {
        return secondaryButton(ctx(), t, icon, fill, textColor, onClick)
    }

    /**
     * Rounded rectangle filled with one colour. A stroke of 0 means no border; any other value
     * draws a 1dp border in that colour.
     */
    internal fun buildPremiumBg(fill: Int, stroke: Int = 0, radiusDp: Int = 20): GradientDrawable {
        return GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(radiusDp).toFloat()
            if (stroke != 0) setStroke(dp(1), stroke)
        }
    }

    companion object {
        /**
         * Request codes that onActivityResult uses to tell onboarding, CSV import and log export
         * apart.
         */
        private const val REQ_ONBOARDING = 10
        private const val REQ_CSV = 11
        private const val REQ_EXPORT = 13

        // Numero letto dal campo, null se non valido o sotto il minimo.
        private fun EditText.readConfigNum(min: Int) =
            text.toString().toIntOrNull()?.takeIf { it >= min }
    }

    /**
     * Inside apply blocks, this is the view being configured, so ctx() is used to pass the
     * activity as a Context.
     */
    private fun ctx(): MainActivity = this
}
