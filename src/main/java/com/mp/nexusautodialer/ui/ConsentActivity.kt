/*
 * Gates the dialer behind an onboarding screen: the user must tick a consent box and hold every
 * permission in ALL_PERMS before the confirm button is enabled. The default-dialer role is
 * requested and shown, but it is not part of that gate. onCreate builds the views and assigns the
 * lateinit fields, then refreshStatus repaints both status pills and re-evaluates the gate. The
 * same refresh runs on resume and after the role and permission requests return. Confirming stores
 * the consent, logs an outcome entry, returns RESULT_OK and closes the screen.
 */
package com.mp.nexusautodialer.ui

import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.mp.nexusautodialer.data.OutcomeLog
import com.mp.nexusautodialer.data.SettingsStore
import com.mp.nexusautodialer.domain.OutcomeEntry
import com.mp.nexusautodialer.ui.NexusTheme.AMBER
import com.mp.nexusautodialer.ui.NexusTheme.BORDER
import com.mp.nexusautodialer.ui.NexusTheme.CYAN
import com.mp.nexusautodialer.ui.NexusTheme.DARK_TEXT
import com.mp.nexusautodialer.ui.NexusTheme.EMERALD
import com.mp.nexusautodialer.ui.NexusTheme.MUTED
import com.mp.nexusautodialer.ui.NexusTheme.SURFACE_ALT
import com.mp.nexusautodialer.ui.NexusTheme.TEXT
import com.mp.nexusautodialer.ui.NexusTheme.TEXT_DIM

/**
 * Onboarding:
 * - consent dialog con 3 punti e accettazione (gate: niente dialing senza)
 * - request ROLE_DIALER (RoleManager)
 * - request runtime permissions (telefonia, notifiche e microfono)
 */
class ConsentActivity : Activity() {

    /**
     * The request codes only tag the two requests; both result callbacks below refresh the screen
     * whatever code comes back.
     */
    companion object {
        private const val REQ_ROLE = 21
        private const val REQ_PERM = 22
        // The notifications permission exists, and is asked for, only from Android 13 on.
        val PERMS = listOfNotNull(
            android.Manifest.permission.CALL_PHONE,
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.ANSWER_PHONE_CALLS,
            android.Manifest.permission.POST_NOTIFICATIONS.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU }
        ).toTypedArray()
        /**
         * ALL_PERMS is the set the gate checks. PERMS is a public subset without RECORD_AUDIO, so
         * code that reads PERMS sees four entries (three before Android 13) while this screen
         * requires all of them and RECORD_AUDIO.
         */
        val ALL_PERMS = PERMS + arrayOf(
            android.Manifest.permission.RECORD_AUDIO
        )
    }

    /**
     * These fields are assigned only while onCreate builds the views. refreshStatus and
     * updateConfirmState read them, so they must not run before that point.
     */
    private lateinit var confirmBtn: Button
    private lateinit var consentBox: CheckBox
    private lateinit var rolePill: TextView
    private lateinit var permPill: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The store supplies the checkbox's starting state and is written on confirm; the log
        // receives only the confirmation entry.
        val store = SettingsStore(this)
        val log = OutcomeLog(this)

        setContentView(page(this) {
            // ══════════════ HEADER ══════════════
            addView(TextView(this@ConsentActivity).apply {
                text = "📱  NEXUS DIALER"
                textSize = 26f
                setTypeface(Typeface.DEFAULT_BOLD)
                setTextColor(CYAN)
            })
            addView(bodyText(this@ConsentActivity, "Attivazione Rapida — Contoso Group", MUTED))
            addView(View(this@ConsentActivity).apply { 
                layoutParams = LinearLayout.LayoutParams(-1, dp(1))
                background = buildPremiumBg(BORDER)
                setPadding(0, dp(16), 0, dp(16))
            })

            // ══════════════ STEP 1: Consents ══════════════
            addView(sectionCard(this@ConsentActivity,
                "1. Consensi e Responsabilità del Call Center",
                "Il call center dichiara di disporre di tutti i consensi necessari per contattare i numeri caricati.",
                "🔒"
            ) {
                addView(bodyText(this@ConsentActivity, 
                    "NEXUS DIALER è esclusivamente uno strumento software on-premise. " +
                    "Il call center utilizzatore dichiara di disporre di tutti i consensi necessari per contattare i numeri caricati, " +
                    "incluse chiamate con voce registrata o sintetica e passaggio all'operatore, e gestisce in proprio liste, " +
                    "Registro Pubblico delle Opposizioni, fasce orarie e SIM/eSIM.", TEXT))
                consentBox = CheckBox(this@ConsentActivity).apply {
                    text = "Confermo che il call center dispone di tutti i consensi di legge e autorizzo l'operatività di NEXUS DIALER."
                    setTextColor(TEXT); textSize = 14f
                    // The saved consent is applied before the listener is attached, so this
                    // assignment does not call updateConfirmState while confirmBtn is still
                    // uninitialized.
                    isChecked = store.isConsentConfirmed()
                    // Both listener arguments are ignored because updateConfirmState reads the
                    // box's state back itself.
                    setOnCheckedChangeListener { _, _ -> updateConfirmState() }
                }
                addView(consentBox)
            })

            // ══════════════ STEP 2: Predefinita ══════════════
            addView(sectionCard(this@ConsentActivity,
                "2. App Telefono Predefinita (ROLE_DIALER)",
                "Necessario per la modalità rete cellulare (SIM/eSIM e conferenza a 3). Per la sola modalità SIP può essere saltato.",
                "📞"
            ) {
                addView(row(this@ConsentActivity) {
                    rolePill = statusPill("RICHIESTO", "🔒", SURFACE_ALT, AMBER)
                    addView(rolePill)
                })
                addView(bodyText(this@ConsentActivity,
                    "Necessario per la modalità rete cellulare (SIM/eSIM e conferenza a 3). Per la sola modalità SIP può essere saltato.", TEXT_DIM))
                addView(secondaryButton("Imposta come App Telefono Predefinita", "⚙️", SURFACE_ALT, TEXT) {
                    val rm = getSystemService(RoleManager::class.java)
                    // The role request is sent only when the role exists on the device and is not
                    // already held; otherwise the tap does nothing. The dialog's answer arrives in
                    // onActivityResult.
                    if (rm.isRoleAvailable(RoleManager.ROLE_DIALER) &&
                        !rm.isRoleHeld(RoleManager.ROLE_DIALER)
                    ) {
                        this@ConsentActivity.startActivityForResult(
                            rm.createRequestRoleIntent(RoleManager.ROLE_DIALER),
                            REQ_ROLE
                        )
                    }
                })
            })

            // ══════════════ STEP 3: Permessi ══════════════
            addView(sectionCard(this@ConsentActivity,
                "3. Permessi Telefonia e Notifiche",
                "Rilevamento SIM/eSIM, chiamate automatiche, notifiche e microfono (registrazione e chiamate SIP). Servono tutti per attivare l'app.",
                "👁"
            ) {
                addView(row(this@ConsentActivity) {
                    permPill = statusPill("RICHIESTI", "🔒", SURFACE_ALT, AMBER)
                    addView(permPill)
                })
                addView(bodyText(this@ConsentActivity,
                    "Rilevamento SIM/eSIM, chiamate automatiche, notifiche e microfono (registrazione e chiamate SIP). Servono tutti per attivare l'app.", TEXT_DIM))
                addView(secondaryButton("Concedi Tutti i Permessi", "⚙️", SURFACE_ALT, TEXT) {
                    // All of ALL_PERMS is asked for in one request. The callback refreshes
                    // the screen whether some, all or none were granted.
                    requestPermissions(ALL_PERMS, REQ_PERM)
                })
            })

            // ══════════════ CTA: Conferma e attiva ══════════════
            confirmBtn = primaryButton("ATTIVA NEXUS DIALER E INIZIA", "▶", EMERALD, DARK_TEXT) {
                store.markConsentConfirmed()
                // An empty phone and attempt 0 mark this entry as the one-time confirmation rather
                // than a dialing outcome.
                log.record(OutcomeEntry(
                    timestampMs = System.currentTimeMillis(), number = "",
                    attempt = 0, outcome = "CONSENSO_INIZIALE_CONFERMATO",
                    note = "Conferma iniziale consensi e attivazione APK completata"
                ))
                // Only this path returns RESULT_OK; leaving with back keeps the activity's default
                // result.
                setResult(Activity.RESULT_OK)
                finish()
            }
            addView(confirmBtn)
        })
        // This first paint can run only here, after every lateinit view exists.
        refreshStatus()
    }

    /**
     * Refreshing on resume picks up role or permission changes made while the activity was in the
     * background, for example in system settings.
     */
    override fun onResume() { super.onResume(); refreshStatus() }

    private fun refreshStatus() {
        // The role only changes the pill's look; holding it or not never affects confirmBtn.
        val hasRole = getSystemService(RoleManager::class.java).isRoleHeld(RoleManager.ROLE_DIALER)
        rolePill.text = if (hasRole) "✓ ATTIVO" else "RICHIESTO"
        rolePill.setTextColor(if (hasRole) EMERALD else AMBER)
        rolePill.background = buildPremiumBg(SURFACE_ALT, if (hasRole) EMERALD else AMBER, 24)

        // The granted permissions are counted and compared with the total. For example, with 4 of
        // 5 granted, 4 != 5 leaves the pill on RICHIESTI in amber.
        val grantedCount = ALL_PERMS.count { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        val allGranted = grantedCount == ALL_PERMS.size
        permPill.text = if (allGranted) "✓ CONCESSI" else "RICHIESTI"
        permPill.setTextColor(if (allGranted) EMERALD else AMBER)
        permPill.background = buildPremiumBg(SURFACE_ALT, if (allGranted) EMERALD else AMBER, 24)

        updateConfirmState()
    }

    private fun updateConfirmState() {
        val consent = consentBox.isChecked
        // Permissions are checked again here instead of reusing refreshStatus's count, because the
        // checkbox listener also calls this method directly.
        val perms = ALL_PERMS.all {
            checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }
        confirmBtn.isEnabled = consent && perms
        // A disabled button is dimmed to 45% opacity; the opacity follows isEnabled, so the two
        // always change together.
        confirmBtn.alpha = if (confirmBtn.isEnabled) 1f else 0.45f
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(req: Int, code: Int, data: Intent?) {
        super.onActivityResult(req, code, data); refreshStatus()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        req: Int, perms: Array<out String>, res: IntArray
    ) { super.onRequestPermissionsResult(req, perms, res); refreshStatus() }

    /**
     * dp scales by screen density and truncates. At density 2.75, dp(16) gives 44.0, which becomes
     * 44; at density 0.75, dp(1) gives 0.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * The radius is given in dp, and the default 20 becomes dp(20). A stroke of 0 means no border,
     * so a fully transparent black border colour cannot be requested. The border width is 1 raw
     * pixel, not dp.
     */
    private fun buildPremiumBg(fill: Int, stroke: Int = 0, radius: Int = 20) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(radius).toFloat()
        if (stroke != 0) setStroke(1, stroke)
    }
}
