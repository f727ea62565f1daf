/*
 * Builds the license screen, which shows the current license state and this phone's device code
 * and lets the user start an online check. onCreate reads the device code once and builds the view
 * tree, keeping the status container and the check button in fields. It then renders the stored
 * state and may start a silent check. check runs store.refresh() in a main-thread coroutine scope,
 * then re-renders the status box and shows a toast. onDestroy cancels that scope, so a check still
 * pending cannot reach the destroyed activity's views.
 */
package com.mp.nexusautodialer.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.mp.nexusautodialer.data.LicenseStore
import com.mp.nexusautodialer.domain.LicenseState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Attivazione di questo telefono: mostra il codice dispositivo (da collegare
 * a una licenza nell'area clienti sul sito) e la verifica della licenza.
 */
class LicenseActivity : Activity() {

    private lateinit var store: LicenseStore
    /**
     * Set only in onCreate, so render() and check() must not run before the page is built.
     */
    private lateinit var checkButton: Button
    private lateinit var statusBox: LinearLayout

    /**
     * With SupervisorJob, one failing check does not cancel the scope for later checks.
     * Dispatchers.Main lets the code after refresh() update views directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = LicenseStore(this)
        // If deviceCode() throws, the screen still builds and shows this fallback text. Copy and
        // Send then share the same fallback string.
        val device = runCatching { store.deviceCode() }.getOrDefault("Keystore non disponibile")

        setContentView(page(this) {
            addView(headerBar(this@LicenseActivity, "Licenza", "Attiva questo telefono"))

            addView(sectionCard(
                this@LicenseActivity, "Stato", "Serve una licenza attiva per avviare le campagne", "🔒",
            ) {
                // Only this container is rebuilt by render(); the rest of the page is built once.
                statusBox = LinearLayout(this@LicenseActivity).apply { orientation = LinearLayout.VERTICAL }
                addView(statusBox)
                // A button tap calls check() with silent = false, so every result, NETWORK
                // included, ends in a toast.
                checkButton = primaryButton("Verifica attivazione", "✔") { check() }
                addView(checkButton)
            })

            addView(sectionCard(
                this@LicenseActivity, "Codice dispositivo", "Collegalo a una licenza nell'area clienti", "📱",
            ) {
                addView(TextView(this@LicenseActivity).apply {
                    text = device
                    textSize = 24f
                    typeface = Typeface.MONOSPACE
                    setTextColor(NexusTheme.CYAN)
                    gravity = Gravity.CENTER
                    // Selectable text lets the code be copied by long press as well as by the Copy
                    // button.
                    setTextIsSelectable(true)
                    setPadding(0, dp(12), 0, dp(12))
                })
                addView(row(this@LicenseActivity) {
                    addView(secondaryButton(this@LicenseActivity, "Copia", "📋") {
                        getSystemService(ClipboardManager::class.java)
                            .setPrimaryClip(ClipData.newPlainText("Codice NEXUS DIALER", device))
                        toast("Codice copiato")
                    })
                    addView(secondaryButton(this@LicenseActivity, "Invia", "💬") {
                        startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND).setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, "Codice dispositivo NEXUS DIALER: $device"),
                                "Invia il codice",
                            ),
                        )
                    })
                })
                addView(bodyText(
                    this@LicenseActivity,
                    "1) Acquista le licenze sul sito NEXUS DIALER.\n" +
                        "2) Nell'area clienti incolla questo codice su una licenza e tocca «Collega telefono».\n" +
                        "3) Torna qui e tocca «Verifica attivazione».\n" +
                        "Il telefono resta attivo anche senza rete fino a 24 ore; poi si verifica da solo appena è online.",
                ))
            })

            addView(sectionCard(
                this@LicenseActivity, "Sito NEXUS DIALER", "Acquisti, rinnovi e telefoni collegati", "🌐",
            ) {
                addView(row(this@LicenseActivity) {
                    addView(secondaryButton(this@LicenseActivity, "Area clienti", "🌐") { open("/area") })
                    addView(secondaryButton(this@LicenseActivity, "Acquista", "🚀") { open("/area/acquista") })
                })
            })
        })

        // Shows the stored state at once, before any network answer arrives.
        render()
        // Verifica silenziosa all'apertura quando lo store chiede un aggiornamento.
        if (store.needsRefresh()) check(silent = true)
    }

    /**
     * The path is appended straight to a fixed base address, so callers must pass it with a
     * leading slash, as in "/area".
     */
    private fun open(path: String) = startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse("https://licenses.example$path")))

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    /**
     * Takes epoch milliseconds and formats them with Italian month names in the device's default
     * time zone.
     */
    private fun date(ms: Long): String =
        SimpleDateFormat("d MMMM yyyy", Locale.ITALY).format(Date(ms))

    private fun render() {
        // Clearing first means repeated calls replace the pill and text instead of stacking them.
        statusBox.removeAllViews()
        // Maps the state to a label, a color and a detail line. A blank seat name falls back to
        // "Licenza".
        val (label, color, detail) = when (val st = store.state()) {
            is LicenseState.Active -> Triple(
                "ATTIVA",
                NexusTheme.EMERALD,
                "${st.claims.seat.ifBlank { "Licenza" }} · valida fino al ${date(st.claims.expiresAt)}",
            )
            is LicenseState.Expired -> Triple(
                "SCADUTA", NexusTheme.AMBER,
                "Scaduta il ${date(st.expiresAt)}: rinnovala dall'area clienti.",
            )
            is LicenseState.NeedsOnline -> Triple(
                "DA VERIFICARE", NexusTheme.AMBER,
                "Collegati a internet e tocca «Verifica attivazione».",
            )
            // Matched by equality, not by an is-check like the branches above.
            LicenseState.ClockRollback -> Triple(
                "DA VERIFICARE", NexusTheme.AMBER,
                "L'orologio del telefono non è corretto: verifica online.",
            )
            else -> Triple(
                "NON ATTIVA", NexusTheme.ROSE,
                "Collega il codice dispositivo qui sotto a una licenza nell'area clienti.",
            )
        }
        statusBox.addView(statusPill(label, "", NexusTheme.SURFACE_ALT, color))
        statusBox.addView(bodyText(this, detail, NexusTheme.TEXT))
    }

    private fun check(silent: Boolean = false) {
        // Disabled while refresh runs, so repeated taps cannot start overlapping checks. The
        // silent check disables it too.
        checkButton.isEnabled = false
        scope.launch {
            val result = store.refresh()
            checkButton.isEnabled = true
            render()
            // Silent mode hides only the NETWORK result. For example, a silent check run while
            // offline stays quiet, but one that returns ACTIVE still shows a toast.
            if (silent && result == LicenseStore.CheckResult.NETWORK) return@launch
            toast(
                when (result) {
                    LicenseStore.CheckResult.ACTIVE -> "Licenza attiva su questo telefono"
                    LicenseStore.CheckResult.NOT_AUTHORIZED ->
                        "Codice non ancora collegato: incollalo su una licenza nell'area clienti"
                    LicenseStore.CheckResult.EXPIRED -> "Licenza scaduta: rinnovala dall'area clienti"
                    LicenseStore.CheckResult.REVOKED -> "Licenza disattivata: contatta l'assistenza"
                    LicenseStore.CheckResult.NETWORK -> "Nessuna connessione: riprova quando sei online"
                    LicenseStore.CheckResult.ERROR -> "Verifica non riuscita: riprova tra poco"
                },
            )
        }
    }

    override fun onDestroy() {
        // Cancelling stops any refresh still running, so its coroutine never touches this
        // destroyed activity.
        scope.cancel()
        super.onDestroy()
    }
}
