/*
 * Builds one scrolling settings screen for a single SIP line from Lines.sip. Each widget is filled
 * from SipSettingsStore and LineStore, and saveAll writes the widgets back. onCreate fixes lineId
 * first, so every store and field refers to that one line; picking another provider tile saves
 * this line and restarts the activity on the other id. readAccount turns the widgets into a
 * SipAccount for saveAll and applyProfile. The registration and compatibility tests run on
 * Dispatchers.Default from a main-thread scope and post their results to regText and verifyText.
 * Receiving calls starts only after save, the incoming checkbox, a complete account, verification
 * and microphone permission all pass.
 */
package com.mp.nexusautodialer.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.mp.nexusautodialer.data.LineStore
import com.mp.nexusautodialer.data.PromptStore
import com.mp.nexusautodialer.data.SipSettingsStore
import com.mp.nexusautodialer.domain.DtmfMode
import com.mp.nexusautodialer.domain.HandoffMode
import com.mp.nexusautodialer.domain.LineDef
import com.mp.nexusautodialer.domain.LineUse
import com.mp.nexusautodialer.domain.Lines
import com.mp.nexusautodialer.domain.OperatorGroups
import com.mp.nexusautodialer.domain.PhoneNumbers
import com.mp.nexusautodialer.domain.SipAccount
import com.mp.nexusautodialer.domain.SipEncryption
import com.mp.nexusautodialer.domain.SipProfiles
import com.mp.nexusautodialer.domain.SipTransport
import com.mp.nexusautodialer.service.VirtualLineService
import com.mp.nexusautodialer.service.VirtualLineState
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Account SIP (uno per provider). Tutto configurabile a mano: l'app è
 * compatibile con qualsiasi provider o centralino SIP standard e i dati li
 * inserisce il cliente.
 */
class SipActivity : Activity() {
    /**
     * Main-thread scope with a SupervisorJob, so a failing test coroutine does not cancel the
     * status collector or other launches. onDestroy cancels it, which also drops pending label
     * updates from running tests.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Key of the line being edited, set once in onCreate. Both stores use it, and the tile grid
     * compares against it to mark the tile in edit.
     */
    lateinit var lineId: String
    private lateinit var lineDef: LineDef
    private lateinit var lineStore: LineStore
    private lateinit var store: SipSettingsStore
    /**
     * Shows the receiving-service status. It starts as a snapshot in onCreate, and the collector
     * launched in onStart keeps it current.
     */
    lateinit var lineText: TextView
    private lateinit var regText: TextView
    private lateinit var verifyText: TextView
    private lateinit var cbOut: CheckBox
    private lateinit var cbIn: CheckBox
    private lateinit var fWeight: EditText

    // account SIP (campi)
    private lateinit var profile: Spinner
    private lateinit var fDomain: EditText
    private lateinit var fUser: EditText
    private lateinit var fAuth: EditText
    private lateinit var fPwd: EditText
    private lateinit var fDisplay: EditText
    private lateinit var fPrefix: EditText
    private lateinit var plus00: CheckBox
    private lateinit var fRegistrar: EditText
    private lateinit var fProxy: EditText
    private lateinit var registerBox: CheckBox
    private lateinit var fExpiry: EditText
    private lateinit var transport: Spinner
    private lateinit var encryption: Spinner
    private lateinit var dtmf: Spinner
    private lateinit var fStun: EditText
    private lateinit var iceBox: CheckBox
    /**
     * Maps codec name to its checkbox, in insertion order. readAccount keeps the checked keys and
     * applyProfile re-checks them from the profile's codec set.
     */
    private val codecBoxes = linkedMapOf<String, CheckBox>()

    // menu / handoff
    private lateinit var fOp: EditText
    private lateinit var fAdmin: EditText
    private lateinit var fOp3: EditText
    private lateinit var fOp4: EditText
    private lateinit var fTimeout: EditText
    private lateinit var fRepeats: EditText
    private lateinit var handoff: Spinner
    private lateinit var fOpRing: EditText
    private lateinit var fQueueWait: EditText
    private lateinit var fChannels: EditText

    // test di compatibilità
    private lateinit var fTestNumber: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lineStore = LineStore(this)
        // la linea passata nell'intent, altrimenti la prima configurata
        lineId = intent.getStringExtra("line")
            ?: Lines.sip.firstOrNull { SipSettingsStore(this, it.id).loadAccount().isComplete() }?.id
            ?: "messagenet"
        // Requires lineId to match an entry of Lines.sip; every later section reads titles, hints
        // and presets from this definition.
        lineDef = Lines.sip.first { it.id == lineId }
        // Store scoped to this line id; all account, menu, handoff and verification reads below go
        // through it.
        store = SipSettingsStore(this, lineId)

        // Loaded copy that is prefilled only in memory; the preset values become persistent only
        // when saveAll runs.
        var account = store.loadAccount()
        // precompila con il dominio preconfigurato del provider
        if (account.domain.isBlank() && lineDef.presetDomain.isNotBlank()) {
            // Prefill runs only when no domain is saved and the provider has a preset. The preset
            // transport always replaces the saved one here, while STUN and proxy are replaced only
            // if blank.
            account = account.copy(
                domain = lineDef.presetDomain,
                transport = lineDef.presetTransport,
                stunServer = account.stunServer.ifBlank { lineDef.presetStun },
                outboundProxy = account.outboundProxy.ifBlank { lineDef.presetProxy },
            )
        }
        // Per-line usage (direction, weight, parallel channels) that seeds the first card's
        // checkboxes and number fields.
        val use = lineStore.use(lineId)

        setContentView(page(this) {
            addView(headerBar(this@SipActivity, "Linee SIP / VoIP", "Scegli il provider: Messagenet, EhiWeb, VoipVoice, Zadarma, sipgate, OVHcloud, Telnyx e altri"))

            // ── Scelta del provider ──
            addView(premiumCard {
                addView(sectionTitle("Scegli il provider da collegare"))
                // Each provider gets its own store so its tile can show its own saved and verified
                // state, independent of the line in edit.
                val tiles = Lines.sip.map { l ->
                    val lstore = SipSettingsStore(this@SipActivity, l.id)
                    val acc = lstore.loadAccount()
                    val logo = when (l.id) {
                        "" -> "⚙️"; "pbx" -> "📞"
                        else -> Regex("[A-Za-z0-9]+").findAll(l.title).take(2)
                            .joinToString("") { it.value.take(1).uppercase(Locale.ROOT) }
                    }
                    // Ready needs both a complete account and a saved verification; complete but
                    // unverified is amber; anything else shows as not connected.
                    val (stTxt, stColor) = when {
                        acc.isComplete() && lstore.isVerified() -> "✔  Pronta" to NexusTheme.EMERALD
                        acc.isComplete() -> "●  Da verificare" to NexusTheme.AMBER
                        else -> "○  Non collegata" to NexusTheme.MUTED
                    }
                    bigTile(this@SipActivity, logo, l.title, if (l.presetDomain.isNotBlank()) l.presetDomain else "Dati dal tuo provider") {
                        // Tapping the tile already in edit does nothing. Another tile saves the
                        // current edits first, opens a fresh instance on the new id and finishes
                        // this one, so only one instance stays on the back stack.
                        if (l.id != lineId) {
                            saveAll()
                            startActivity(Intent(this@SipActivity, SipActivity::class.java).putExtra("line", l.id))
                            finish()
                        }
                    }.also {
                        // The tile being edited overrides its stored status with the "in edit"
                        // label and the cyan colour.
                        it.setSelected(l.id == lineId)
                        it.state.text = if (l.id == lineId) "➡  In modifica" else stTxt
                        it.state.setTextColor(if (l.id == lineId) NexusTheme.CYAN else stColor)
                    }
                }
                addView(tileGrid(this@SipActivity, tiles.map { it.view }))
                addView(sectionTitle(lineDef.title))
                addView(bodyText(lineDef.hint))

                addView(labelText("Come usare questa linea"))
                cbOut = CheckBox(this@SipActivity).checkStyle("Chiamate in uscita (campagna)", use.outgoing); addView(cbOut)
                cbIn = CheckBox(this@SipActivity).checkStyle("Ricevere chiamate (menu 1/2 con gli stessi audio)", use.incoming); addView(cbIn)
                // Weight and channels are saved as typed integers; non-numeric input falls back to
                // 1 in saveAll, with no range clamp there.
                fWeight = field("1", use.weight.toString(), number = true)
                addView(labeled("Quota delle chiamate (1-10): più alta = più chiamate da questa linea", fWeight))
                fChannels = field("1", use.maxParallel.toString(), number = true)
                addView(labeled("Chiamate contemporanee (canali del contratto)", fChannels))
                addView(bodyText("Puoi usare una sola linea, o più linee insieme dividendo le chiamate secondo le quote, anche insieme alla SIM del telefono (modalità Misto).", NexusTheme.TEXT_DIM))
            })

            // ── 1. Account del provider ──
            addView(premiumCard {
                addView(sectionTitle("1 · Provider"))
                addView(bodyText("Compatibile con qualsiasi provider o centralino SIP standard. I dati li inserisce il cliente; la password è cifrata nel Keystore del telefono.", NexusTheme.TEXT_DIM))

                addView(labelText("Profilo predefinito"))
                // Starts on the first profile; choosing one changes nothing until the apply button
                // is pressed.
                profile = spinner(SipProfiles.all.map { it.name }, 0); addView(profile)
                addView(secondaryButton("Applica profilo", "⚙️", NexusTheme.SURFACE_ALT, NexusTheme.CYAN) { applyProfile() })

                fDomain = field("sip.provider.it oppure sip.provider.it:5070", account.domain)
                addView(labeled("Server o dominio SIP", fDomain))
                fUser = field("Utente o numero", account.username)
                addView(labeled("Utente o numero", fUser))
                fAuth = field("Solo se diverso dall'utente", account.authUsername)
                addView(labeled("Utente di autenticazione", fAuth))
                // The password field always starts empty and only its hint tells whether one is
                // stored. readAccount keeps the stored password when the field stays empty.
                fPwd = field(if (account.password.isEmpty()) "Password" else "Salvata (vuoto = invariata)", "", password = true)
                addView(labeled("Password", fPwd))
                fDisplay = field("Nome o numero mostrato al cliente", account.displayName)
                addView(labeled("Caller ID", fDisplay))

                registerBox = CheckBox(this@SipActivity).checkStyle("Registra l'account (togli per trunk con autenticazione per IP)", account.registerEnabled); addView(registerBox)
                regText = bodyText("Registrazione: non verificata", NexusTheme.AMBER); addView(regText)
                // Save comes first because testRegistration reads the account back from the store,
                // not from the fields.
                addView(primaryButton("Salva e verifica registrazione", "⚙️", NexusTheme.CYAN, NexusTheme.DARK_TEXT) {
                    saveAll()
                    testRegistration()
                })
            })

            // ── Impostazioni avanzate ──
            addView(premiumCard {
                addView(sectionTitle("2 · Impostazioni avanzate"))
                addView(bodyText("Di solito non servono: il profilo Standard prova da solo TLS, TCP e UDP.", NexusTheme.TEXT_DIM))
                addView(labelText("Trasporto"))
                // Spinner position equals the enum ordinal, and readAccount maps it back with
                // values()[position]. The label order must therefore match the SipTransport
                // declaration order.
                transport = spinner(SipTransport.values().map { it.name }, account.transport.ordinal); addView(transport)
                fRegistrar = field("Solo se diverso dal server", account.registrar); addView(labeled("Registrar", fRegistrar))
                fProxy = field("proxy.provider.it:5060", account.outboundProxy); addView(labeled("Outbound proxy", fProxy))
                fExpiry = field("300", account.expirySec.toString(), number = true); addView(labeled("Scadenza registrazione (secondi)", fExpiry))
                addView(labelText("Cifratura audio"))
                // Labels must follow SipEncryption declaration order, since the index round-trips
                // through ordinal and values().
                encryption = spinner(listOf("Nessuna", "SRTP se disponibile", "SRTP obbligatoria"), account.encryption.ordinal); addView(encryption)
                addView(labelText("Tasti DTMF"))
                // Labels must follow DtmfMode declaration order for the same ordinal round-trip.
                dtmf = spinner(listOf("RFC 2833 + SIP INFO (consigliato)", "Solo RFC 2833", "Solo SIP INFO"), account.dtmf.ordinal); addView(dtmf)
                fStun = field("stun.l.google.com:19302", account.stunServer); addView(labeled("Server STUN", fStun))
                iceBox = CheckBox(this@SipActivity).checkStyle("ICE (reti con NAT difficili)", account.iceEnabled); addView(iceBox)
                addView(labelText("Codec ammessi"))
                addView(row(this@SipActivity) {
                    for (c in listOf("PCMU", "PCMA", "G722", "opus")) {
                        // A codec starts checked only if the saved account lists it; if none end
                        // up checked, readAccount substitutes the default codec set.
                        val cb = CheckBox(this@SipActivity).checkStyle(c, account.codecs.contains(c))
                        codecBoxes[c] = cb; addView(cb)
                    }
                })
                fPrefix = field("es. 00", account.dialPrefix); addView(labeled("Prefisso da aggiungere ai numeri", fPrefix))
                plus00 = CheckBox(this@SipActivity).checkStyle("Sostituisci '+' con '00'", account.plusTo00); addView(plus00)
            })

            // ── 3. Menu e operatori ──
            addView(premiumCard {
                addView(sectionTitle("3 · Tasti del menu"))
                addView(bodyText("Dopo il messaggio il cliente preme 1 o 2. In ogni tasto puoi mettere PIÙ operatori (numeri o URI SIP separati da virgola o a capo): l'app chiama il primo libero, il cliente sente l'audio di attesa e parla con chi risponde. Se sono tutti occupati parte il messaggio «operatori occupati» e il numero viene richiamato più tardi.", NexusTheme.TEXT_DIM))
                // Free text with several targets separated by commas or new lines.
                // confirmCompatTest parses key 1 with OperatorGroups.parse and uses its first
                // entry.
                fOp = field("3331112223, 3334445556", store.operatorTarget()).apply { minLines = 2 }; addView(labeled("Tasto 1 · operatori (uno o più)", fOp))
                fAdmin = field("0612345678, sip:200@centralino", store.adminTarget()).apply { minLines = 2 }; addView(labeled("Tasto 2 · amministrazione (uno o più)", fAdmin))
                fOp3 = field("Facoltativo", store.target3()); addView(labeled("Tasto 3 · operatore aggiuntivo", fOp3))
                fOp4 = field("Facoltativo", store.target4()); addView(labeled("Tasto 4 · operatore aggiuntivo", fOp4))
                fTimeout = field("8", store.menuTimeoutSec().toString(), number = true); addView(labeled("Attesa tasto (secondi)", fTimeout))
                fRepeats = field("2", store.maxRepeats().toString(), number = true); addView(labeled("Ripetizioni del menu", fRepeats))
                addView(labelText("Come passare il cliente all'operatore (questa linea)"))
                // Position maps to HandoffMode by ordinal in saveAll, so these two labels must
                // keep the enum's order.
                handoff = spinner(listOf("Ponte sul telefono (funziona con tutti i provider)", "Trasferimento del provider (REFER), se lo supporta"), store.handoffMode().ordinal)
                addView(handoff)
                // The warning appears only when referOk is false; the spinner still offers the
                // provider-transfer mode.
                if (lineDef.referOk == false) {
                    addView(bodyText("${lineDef.title} non supporta il trasferimento: usa il ponte sul telefono.", NexusTheme.AMBER))
                }
                fOpRing = field("20", store.operatorRingSec().toString(), number = true)
                addView(labeled("Squilli all'operatore prima di passare al successivo (secondi)", fOpRing))
                fQueueWait = field("90", store.queueWaitSec().toString(), number = true)
                addView(labeled("Attesa massima del cliente in coda (secondi)", fQueueWait))
                addView(bodyText("Audio di attesa e messaggio «operatori occupati» si scelgono nella libreria audio.", NexusTheme.TEXT_DIM))
                addView(secondaryButton("Apri la libreria audio", "🎵", NexusTheme.SURFACE_ALT, NexusTheme.CYAN) {
                    startActivity(Intent(this@SipActivity, AudioLibraryActivity::class.java))
                })
                addView(labelText("Operatori con Zoiper o Linphone"))
                addView(bodyText("Ogni operatore può rispondere con l'app che preferisce: Zoiper, Linphone o un normale telefono. 1) L'operatore installa l'app e ci collega un SUO account SIP (non quello di questa linea). 2) Qui sopra, nel tasto 1 o 2, scrivi il numero di quell'account o il suo indirizzo SIP (es. sip:201@provider.it). 3) L'app dell'operatore deve restare attiva (notifiche push o app aperta) per sentire squillare. Meglio un account dello stesso provider o con un numero di telefono: non tutti i provider inoltrano chiamate verso indirizzi SIP di altri provider.", NexusTheme.TEXT_DIM))
                addView(row(this@SipActivity) {
                    addView(secondaryButton("Installa Zoiper", "🎧", NexusTheme.SURFACE_ALT, NexusTheme.CYAN) { openStore("com.zoiper.android.app") })
                    addView(secondaryButton("Installa Linphone", "🎧", NexusTheme.SURFACE_ALT, NexusTheme.CYAN) { openStore("org.linphone") })
                })
                addView(secondaryButton("Invia le istruzioni agli operatori", "💬", NexusTheme.SURFACE_ALT, NexusTheme.TEXT) { shareOperatorGuide() })
                addView(primaryButton("Salva", "▶", NexusTheme.EMERALD, NexusTheme.DARK_TEXT) { saveAll(); toast("Salvato") })
            })

            // ── Ricezione chiamate (vale per questa linea) ──
            addView(premiumCard {
                addView(sectionTitle("4 · Ricezione chiamate"))
                addView(bodyText("Le linee con \"Ricevere chiamate\" spuntato rispondono con lo stesso menu 1/2 e gli stessi audio della campagna. Più chiamate in arrivo insieme sono gestite in parallelo. Il numero fisso del provider vale anche come Caller ID in uscita.", NexusTheme.TEXT_DIM))
                // Initial text is the current status value; later changes arrive through the
                // collector launched in onStart.
                lineText = bodyText("Stato: ${VirtualLineState.status.value}", NexusTheme.AMBER); addView(lineText)
                addView(primaryButton("Attiva ricezione", "▶", NexusTheme.EMERALD, NexusTheme.DARK_TEXT) { startLine() })
                // Stopping does not save or check anything, unlike the start path.
                addView(secondaryButton("Disattiva ricezione", "■", NexusTheme.SURFACE_ALT, NexusTheme.ROSE) { VirtualLineService.stop(this@SipActivity) })
                addView(bodyText("Serve l'account SIP del numero fisso (sezione 1) e la verifica di compatibilità. Per ricevere, il telefono deve restare acceso con connessione dati.", NexusTheme.TEXT_DIM))
            })

            // ── 5. Verifica compatibilità ──
            addView(premiumCard {
                addView(sectionTitle("5 · Verifica compatibilità (obbligatoria)"))
                addView(bodyText("Il provider è ammesso SOLO se supera il test: registrazione e tasto 1 riconosciuto (più il trasferimento REFER, se hai scelto quel modo). Il test fa UNA chiamata SIP reale al numero indicato (es. il tuo cellulare): quando rispondi, premi 1.", NexusTheme.TEXT_DIM))
                // Verification state is read once at build time; runCompatTest rewrites this label
                // when a test ends.
                val verified = store.isVerified()
                verifyText = bodyText(if (verified) "● Provider VERIFICATO" else "● Provider NON VERIFICATO",
                    if (verified) NexusTheme.EMERALD else NexusTheme.AMBER)
                addView(verifyText)
                // Phone input type; the value is normalized only when the test is started.
                fTestNumber = field("+39...", store.testNumber(), phone = true)
                addView(labeled("Numero di prova", fTestNumber))
                addView(primaryButton("Esegui test di compatibilità", "✔", NexusTheme.CYAN, NexusTheme.DARK_TEXT) { confirmCompatTest() })
            })
        })
    }

    // ── piccoli helper UI ──
    private fun CheckBox.checkStyle(text: String, checked: Boolean): CheckBox {
        // Returns the receiver so creation, styling and assignment fit on one line.
        this.text = text; isChecked = checked; setTextColor(NexusTheme.TEXT); textSize = 14f; return this
    }
    /**
     * Input mode is chosen with priority number, then password, then plain. The muted hint colour
     * and the phone type apply only in the plain branch.
     */
    private fun field(hint: String, value: String, number: Boolean = false, password: Boolean = false, phone: Boolean = false): EditText =
        EditText(this).apply {
            this.hint = hint
            setText(value)
            setTextColor(NexusTheme.TEXT)
            when {
                number -> inputType = InputType.TYPE_CLASS_NUMBER
                password -> inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                else -> {
                    setHintTextColor(Color.parseColor("#6B7A99"))
                    if (phone) inputType = InputType.TYPE_CLASS_PHONE
                }
            }
            textSize = 15f
            background = buildPremiumBg(NexusTheme.BG, NexusTheme.BORDER, 14)
            setPadding(dp(16), dp(16), dp(16), dp(16))
        }
    /**
     * Vertical pair of a label above its field, stretched to the parent width.
     */
    private fun labeled(label: String, f: EditText): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        addView(labelText(label)); addView(f)
    }

    /** Legge i campi dell'account SIP dalla UI. */
    private fun readAccount(): SipAccount {
        // Previous saved account, read only so that an empty password field keeps the stored
        // password.
        val old = store.loadAccount()
        // Text fields are trimmed except display name and password. Expiry is clamped to 30–3600,
        // so "10" gives 30 and non-numeric input gives 300.
        return SipAccount(
            domain = fDomain.text.toString().trim(),
            username = fUser.text.toString().trim(),
            authUsername = fAuth.text.toString().trim(),
            password = fPwd.text.toString().ifEmpty { old.password }, // vuoto = invariata
            displayName = fDisplay.text.toString(),
            transport = SipTransport.values()[transport.selectedItemPosition],
            dialPrefix = fPrefix.text.toString().trim(),
            plusTo00 = plus00.isChecked,
            registrar = fRegistrar.text.toString().trim(),
            outboundProxy = fProxy.text.toString().trim(),
            registerEnabled = registerBox.isChecked,
            expirySec = fExpiry.text.toString().toIntOrNull()?.coerceIn(30, 3600) ?: 300,
            encryption = SipEncryption.values()[encryption.selectedItemPosition],
            stunServer = fStun.text.toString().trim(),
            iceEnabled = iceBox.isChecked,
            codecs = codecBoxes.filter { it.value.isChecked }.keys.ifEmpty { SipAccount.DEFAULT_CODECS },
            dtmf = DtmfMode.values()[dtmf.selectedItemPosition],
        )
    }

    /** Applica il profilo predefinito scelto ai campi tecnici. */
    private fun applyProfile() {
        // Profile chosen by spinner position in SipProfiles.all. Its apply receives the current
        // field values and returns the adjusted account.
        val p = SipProfiles.all[profile.selectedItemPosition]
        val baseline = p.apply(readAccount())
        // Only technical widgets are updated; domain, user, password, prefix and proxy stay as
        // typed. Nothing is stored until saveAll runs.
        transport.setSelection(baseline.transport.ordinal)
        encryption.setSelection(baseline.encryption.ordinal)
        dtmf.setSelection(baseline.dtmf.ordinal)
        registerBox.isChecked = baseline.registerEnabled
        iceBox.isChecked = baseline.iceEnabled
        fStun.setText(baseline.stunServer)
        fExpiry.setText(baseline.expirySec.toString())
        codecBoxes.forEach { (c, cb) -> cb.isChecked = baseline.codecs.contains(c) }
        toast(p.description)
    }

    /**
     * Persists every card of this line in one pass: account, usage, key targets, menu timing,
     * handoff mode and operator queue timing.
     */
    private fun saveAll() {
        store.saveAccount(readAccount())
        lineStore.save(lineId, LineUse(
            outgoing = cbOut.isChecked, incoming = cbIn.isChecked,
            weight = fWeight.text.toString().toIntOrNull() ?: 1,
            maxParallel = fChannels.text.toString().toIntOrNull() ?: 1,
        ))
        store.saveTargets4(fOp.text.toString(), fAdmin.text.toString(), fOp3.text.toString(), fOp4.text.toString())
        // Menu timeout is clamped to 2–60 and repeats to 0–5. "90" becomes 60, "9" repeats becomes
        // 5, and empty input gives 8 and 2.
        store.saveMenu(
            timeout = fTimeout.text.toString().toIntOrNull()?.coerceIn(2, 60) ?: 8,
            repeats = fRepeats.text.toString().toIntOrNull()?.coerceIn(0, 5) ?: 2,
        )
        store.saveHandoffMode(HandoffMode.values()[handoff.selectedItemPosition])
        // Queue wait and ring time are not clamped here; non-numeric input falls back to 90 and 20
        // seconds.
        store.saveOperatorFlow(
            queueWait = fQueueWait.text.toString().toIntOrNull() ?: 90,
            opRing = fOpRing.text.toString().toIntOrNull() ?: 20,
        )
    }

    /**
     * Tries the store app's market URI first. If startActivity throws, it retries with the web
     * URL, and a failure of that fallback is swallowed.
     */
    private fun openStore(pkg: String) {
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg"))
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg"))
        runCatching { startActivity(market) }.onFailure { runCatching { startActivity(web) } }
    }

    /**
     * Sends a fixed plain-text guide through the system share chooser, so the user picks the
     * messaging app.
     */
    private fun shareOperatorGuide() {
        val text = "NEXUS DIALER - come ricevere i clienti come operatore\n" +
            "1. Installa Zoiper (Play Store: com.zoiper.android.app) oppure Linphone (org.linphone).\n" +
            "2. Aggiungi il TUO account SIP: server, utente e password del tuo account (in Linphone scegli \"Account SIP di terze parti\").\n" +
            "3. Tieni l'app attiva e consenti le notifiche, così senti squillare anche a schermo spento.\n" +
            "4. Comunica al responsabile il tuo numero o indirizzo SIP: verrà messo sul tasto 1 o 2.\n" +
            "Quando un cliente preme il tasto, ti arriva la chiamata: rispondi e parli direttamente con lui."
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text)
        }, "Invia le istruzioni"))
    }

    private fun startLine() {
        // Saves first so the checks below read what is on screen. Order: incoming checkbox,
        // complete account, verification, microphone. The first failing check shows a toast and
        // stops.
        saveAll()
        if (!cbIn.isChecked) { toast("Spunta «Ricevere chiamate» per questa linea"); return }
        if (!store.loadAccount().isComplete()) { toast("Compila prima l'account SIP"); return }
        if (!store.isVerified()) { toast("Esegui prima il test di compatibilità (sezione 5)"); return }
        // When permission is missing, the request is made and this press ends; the service starts
        // only on a later press once it is granted.
        if (!ensureMicPermission()) return
        VirtualLineService.start(this)
    }

    /**
     * Returns true only if RECORD_AUDIO is already granted; otherwise it asks for it with request
     * code 2 and returns false.
     */
    private fun ensureMicPermission(): Boolean {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 2)
            return false
        }
        return true
    }

    /**
     * Chiede conferma e poi esegue il test di compatibilità: una chiamata SIP
     * reale al numero di prova.
     */
    private fun confirmCompatTest() {
        // Saves and then reloads from the store, so the test uses the persisted account and
        // targets rather than raw field text.
        saveAll()
        // Null means the number was rejected by normalization, and the test is not offered.
        val number = PhoneNumbers.normalize(fTestNumber.text.toString())
        if (number == null) { toast("Numero di prova non valido"); return }
        val acc = store.loadAccount()
        if (!acc.isComplete()) { toast("Compila prima l'account SIP"); return }
        // Only the first target of key 1 is tested; with an empty key 1 the test is refused.
        val operator = OperatorGroups.parse(store.operatorTarget()).firstOrNull()
        if (operator == null) { toast("Imposta almeno un operatore sul tasto 1"); return }
        // The REFER flag depends on the saved handoff mode and adds the transfer step to the
        // dialog message. With "+39 333..." and ponte mode, the message names only the number.
        val refer = store.handoffMode() == HandoffMode.REFER
        if (!ensureMicPermission()) return
        AlertDialog.Builder(this)
            .setTitle("Chiamata di prova reale")
            .setMessage("Verrà effettuata una chiamata SIP a $number" +
                (if (refer) " e poi un trasferimento a $operator" else "") +
                ". Quando rispondi, premi 1.")
            .setPositiveButton("Esegui") { _, _ -> runCompatTest(acc, number, operator, refer) }
            .setNegativeButton("Annulla", null)
            .show()
    }

    private fun runCompatTest(acc: SipAccount, number: String, operator: String, refer: Boolean) {
        // Clears the verification before testing, so a failed or interrupted test leaves the line
        // unverified and startLine refuses to run.
        store.saveTestNumber(number)
        store.clearVerified()
        verifyText.text = "● Test in corso..."; verifyText.setTextColor(NexusTheme.CYAN)
        scope.launch {
            val promptStore = PromptStore(this@SipActivity)
            // The report is computed off the main thread; the lines after withContext run back on
            // Dispatchers.Main and may touch views.
            val report = withContext(Dispatchers.Default) {
                runCompatTest(this@SipActivity, acc, number, operator, refer, promptStore)
            }
            // Verification is saved together with the exact account that was tested.
            if (report.passed) store.saveVerified(acc)
            verifyText.text = (if (report.passed) "● Provider VERIFICATO — " else "● Provider NON COMPATIBILE — ") + report.message
            verifyText.setTextColor(if (report.passed) NexusTheme.EMERALD else NexusTheme.ROSE)
        }
    }

    /** Prova la registrazione sui trasporti candidati. */
    private fun testRegistration() {
        // Tests the saved account, which the button saves just before calling this. Microphone
        // permission is required here as in the other test paths.
        val acc = store.loadAccount()
        if (!acc.isComplete()) { toast("Compila server, utente e password"); return }
        if (!ensureMicPermission()) return
        scope.launch {
            regText.text = "Registrazione: in corso (provo i trasporti disponibili)..."
            regText.setTextColor(NexusTheme.CYAN)
            val report = withContext(Dispatchers.Default) { testRegistration(this@SipActivity, acc) }
            regText.text = "Registrazione: ${if (report.ok) "RIUSCITA — " else "FALLITA — "}${report.message}"
            regText.setTextColor(if (report.ok) NexusTheme.EMERALD else NexusTheme.ROSE)
            // registrazione riuscita con AUTO: salva il trasporto effettivo usato
            val used = report.transportUsed
            // Only when the saved transport is AUTO and the report names one, the working
            // transport is stored. The copy keeps every other field from the loaded snapshot.
            if (report.ok && acc.transport == SipTransport.AUTO && used != null) {
                store.saveAccount(acc.copy(transport = used))
                // The form shows it too, so a later save keeps it instead of writing AUTO back.
                transport.setSelection(used.ordinal)
            }
        }
    }

    /**
     * Each start launches a collector on the main scope that mirrors VirtualLineState.status into
     * lineText, coloured by whether the line is active.
     */
    override fun onStart() { super.onStart(); scope.launch { VirtualLineState.status.collect(LineStateCollector(this@SipActivity)) } }
    /**
     * Cancels the collector and any running test coroutine before the views are released.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }
    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_LONG).show()

    /**
     * Converts dp to pixels with truncation; at density 2.75, 16 dp gives 44 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Rounded fill background; a stroke of 0 means no border, otherwise a 1-pixel border in that
     * colour.
     */
    private fun buildPremiumBg(fill: Int, stroke: Int = 0, radiusDp: Int = 20): GradientDrawable = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(radiusDp).toFloat()
        if (stroke != 0) setStroke(1, stroke)
    }
}
