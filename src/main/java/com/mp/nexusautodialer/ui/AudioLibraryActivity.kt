/*
 * Manages the audio clips a called customer hears: it assigns clips to call phases, lists clips
 * for playback, rename and delete, imports files, records from the microphone and generates speech
 * with ElevenLabs. Every change goes through AudioLibrary, and then refresh() rebuilds the phase
 * pickers and clip cards from lib.list(), so the screen never holds its own copy of the library.
 * ElevenLabs key and voice live in SipSettingsStore; saveEleven() writes the form into the store
 * before anything reads them back. Slow work runs in a Main-bound scope that onDestroy cancels,
 * together with releasing the player and stopping any recording.
 */
package com.mp.nexusautodialer.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.mp.nexusautodialer.data.AudioImport
import com.mp.nexusautodialer.data.AudioLibrary
import com.mp.nexusautodialer.data.ElevenLabsPromptSource
import com.mp.nexusautodialer.data.PromptRecorder
import com.mp.nexusautodialer.data.SipSettingsStore
import com.mp.nexusautodialer.domain.Clip
import com.mp.nexusautodialer.domain.MessageComposer
import com.mp.nexusautodialer.domain.PromptKind

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds every view in code in onCreate, and later redraws only the two dynamic containers,
 * slotsBox and clipsBox.
 */
class AudioLibraryActivity : Activity() {

    private lateinit var lib: AudioLibrary
    private lateinit var sip: SipSettingsStore
    private lateinit var recorder: PromptRecorder
    /**
     * Holds at most one preview player: play() releases the old one before creating another, and
     * the completion listener clears it.
     */
    private var player: MediaPlayer? = null
    /**
     * The Main dispatcher lets toasts and view updates inside launch run on the UI thread;
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private lateinit var slotsBox: LinearLayout
    private lateinit var clipsBox: LinearLayout
    /**
     * Pairs from listVoices: first is the voice id written into fVoice, second is the name shown
     * in voiceSpinner, so spinner position equals list index.
     */
    private var voices: List<Pair<String, String>> = emptyList()

    private lateinit var fName: EditText
    private lateinit var fKey: EditText
    private lateinit var fVoice: EditText
    private lateinit var voiceSpinner: Spinner
    private lateinit var fText: EditText
    private lateinit var fCompany: EditText
    private lateinit var fTopic: EditText
    private lateinit var genAssign: Spinner
    /**
     * Its text flips between the record and stop labels in toggleRecord.
     */
    private var recBtn: Button? = null

    /**
     * Italian label and help text per phase; any PromptKind left out falls back to its enum name
     * with an empty description in slotInfo.
     */
    private val slotLabels = mapOf(
        PromptKind.GREETING to ("Saluto" to "Parte per primo, appena il cliente risponde (facoltativo)"),
        PromptKind.MENU to ("Menu" to "Dice come scegliere: premi 1 operatore, premi 2 amministrazione (obbligatorio)"),
        PromptKind.GOODBYE to ("Congedo" to "Parte se il cliente non preme nessun tasto (facoltativo)"),
        PromptKind.BUSY to ("Operatori occupati" to "Parte se nessun operatore si libera entro l'attesa massima, prima di chiudere (facoltativo)"),
        PromptKind.HOLD to (
            "Attesa operatore" to
                "Suona al cliente dopo che ha premuto 1/2, mentre l'app chiama l'operatore; si ripete finché risponde (facoltativo)"
            ),
    )

    /** Etichetta e descrizione di una fase; per fasi senza voce usa il nome dell'enum. */
    private fun slotInfo(k: PromptKind): Pair<String, String> = slotLabels[k] ?: (k.name to "")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // lib, sip and recorder must exist before the layout is built, because the key hint and
        // the voice field read sip while views are created.
        lib = AudioLibrary(this)
        sip = SipSettingsStore(this)
        recorder = PromptRecorder(lib, this)

        // The lateinit view fields are assigned inside these builder lambdas, so nothing may touch
        // them until setContentView has run them.
        setContentView(page(this) {
            addView(
                headerBar(
                    this@AudioLibraryActivity, "Libreria audio",
                    "Cosa sente il cliente quando risponde"
                )
            )

            addView(sectionCard(this@AudioLibraryActivity, "Percorso della chiamata",
                "Risposta ▸ Saluto ▸ Menu ▸ Trasferimento", "🎤") {
                addView(bodyText(this@AudioLibraryActivity,
                    "Risposta  ▸  Saluto  ▸  Menu (tasto 1 / 2)  ▸  Trasferimento\n" +
                    "Nessun tasto  ▸  Congedo  ▸  Fine", NexusTheme.CYAN))
                slotsBox = LinearLayout(this@AudioLibraryActivity).apply { orientation = LinearLayout.VERTICAL }
                addView(slotsBox)
                addView(bodyText(this@AudioLibraryActivity, "Gli audio partono solo in modalità SIP: sulla rete cellulare Android non permette alle app di inviare audio nella chiamata.",
                    NexusTheme.TEXT_DIM))
            })

            addView(sectionCard(this@AudioLibraryActivity, "I miei audio", "Ascolta, rinomina, elimina", "🎵") {
                clipsBox = LinearLayout(this@AudioLibraryActivity).apply { orientation = LinearLayout.VERTICAL }
                addView(clipsBox)
            })

            addView(sectionCard(this@AudioLibraryActivity, "Aggiungi un audio",
                "Importa un file o registra dal microfono", "▶") {
                addView(labelText(this@AudioLibraryActivity, "Nome (facoltativo)"))
                fName = styledField(this@AudioLibraryActivity, "es. Offerta dicembre", "")
                addView(fName)
                addView(row(this@AudioLibraryActivity) {
                    addView(secondaryButton(this@AudioLibraryActivity, "Importa file", "📋",
                        NexusTheme.SURFACE_ALT, NexusTheme.CYAN) { pickFiles() })
                    recBtn = secondaryButton(this@AudioLibraryActivity, "● Registra", "🎤",
                        NexusTheme.SURFACE_ALT, NexusTheme.ROSE) { toggleRecord() }
                    addView(recBtn)
                })
                addView(bodyText(this@AudioLibraryActivity, "Formati: MP3, WAV, M4A, AAC, OGG, FLAC. Convertiti automaticamente."))
            })

            addView(sectionCard(this@AudioLibraryActivity, "Genera con ElevenLabs (opzionale)",
                "Voce sintetica dal testo", "💬") {
                addView(bodyText(this@AudioLibraryActivity, "Usa l'abbonamento ElevenLabs del cliente. Viene inviato solo il testo, mai i numeri chiamati. Il cliente risponde dei diritti sulla voce e dell'avviso di voce sintetica.",
                    NexusTheme.TEXT_DIM))
                addView(labelText(this@AudioLibraryActivity, "Chiave API"))
                // The field always starts empty, so a saved key is never shown again; leaving it
                // empty keeps the stored key (see saveEleven).
                fKey = styledField(this@AudioLibraryActivity,
                    if (sip.elevenKey().isNotEmpty()) "Chiave salvata (vuoto = invariata)" else "Chiave API",
                    ""
                ).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
                addView(fKey)
                addView(secondaryButton(this@AudioLibraryActivity, "Carica le mie voci", "👤",
                    NexusTheme.SURFACE_ALT, NexusTheme.CYAN) { loadVoices() })
                // Placeholder entry until loadVoices swaps in an adapter with the real voice
                // names.
                voiceSpinner = spinner(listOf("(carica le voci)"), 0)
                addView(voiceSpinner)
                addView(labelText(this@AudioLibraryActivity, "Voice ID"))
                fVoice = styledField(this@AudioLibraryActivity, "Voice ID", sip.elevenVoice())
                addView(fVoice)

                // composizione guidata del testo
                addView(labelText(this@AudioLibraryActivity, "Scrivi il messaggio in breve (facoltativo)"))
                fCompany = styledField(this@AudioLibraryActivity, "Nome dell'azienda", "")
                addView(fCompany)
                fTopic = styledField(this@AudioLibraryActivity, "Di cosa parla (es. la nuova offerta luce e gas di dicembre)", "")
                addView(fTopic)
                addView(secondaryButton(this@AudioLibraryActivity, "Componi il testo", "💬",
                    NexusTheme.SURFACE_ALT, NexusTheme.CYAN) {
                    // fText is assigned further down, but this lambda runs only on click, after
                    // the whole page has been built.
                    fText.setText(
                        MessageComposer.compose(fCompany.text.toString(), fTopic.text.toString())
                    )
                })
                addView(bodyText(this@AudioLibraryActivity, "Il testo composto si può modificare. Per testi più elaborati incolla quello scritto con qualsiasi assistente: ElevenLabs ne crea la voce.",
                    NexusTheme.TEXT_DIM))

                addView(labelText(this@AudioLibraryActivity, "Testo da pronunciare"))
                fText = styledField(this@AudioLibraryActivity, "Scrivi il testo", "").apply {
                    minLines = 3
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                }
                addView(fText)
                addView(labelText(this@AudioLibraryActivity, "Assegna a"))
                // Position 0 means no phase; generate() maps position p to PromptKind.values()[p -
                // 1], so this list relies on matching PromptKind's declaration order.
                genAssign = spinner(
                    listOf("— nessuna fase —", "Saluto", "Menu", "Congedo",
                        "Operatori occupati", "Attesa operatore"), 0)
                addView(genAssign)
                addView(primaryButton("Genera audio", "✔",
                    NexusTheme.EMERALD, NexusTheme.DARK_TEXT) { generate() })
            })
        })
        // Runs after setContentView so that slotsBox and clipsBox are initialized.
        refresh()
    }

    private fun refresh() { renderSlots(); renderClips() }

    /** Per ogni fase della chiamata, uno scelgitore tra gli audio della libreria. */
    private fun renderSlots() {
        // Rebuilds from scratch each time, so old spinners and listeners are dropped.
        slotsBox.removeAllViews()
        val clips = lib.list()
        for (k in PromptKind.values()) {
            val (label, desc) = slotInfo(k)
            slotsBox.addView(labelText(this, label))
            slotsBox.addView(bodyText(this, desc))
            val current = lib.slotClip(k)
            // Option 0 is "none" and option i is clips[i - 1], which makes spinner positions one
            // ahead of list indexes.
            val options = listOf("— nessuno —") + clips.map { it.name }
            // A current clip at clips[2] selects position 3; if it is missing from the list,
            // indexOfFirst gives -1 and the selection falls back to 0.
            val sel = if (current != null) clips.indexOfFirst { it.id == current.id } + 1 else 0
            val sp = spinner(options, sel)
            sp.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                    // Position 0 gives getOrNull(-1), which is null, and that unassigns the phase.
                    val chosen = clips.getOrNull(pos - 1)?.id
                    // Returns early when the pick equals the current assignment, such as the
                    // selection the spinner was created with, so no redundant assign or redraw
                    // happens.
                    if (chosen == lib.slotClip(k)?.id) return
                    lib.assign(k, chosen)
                    // Redraws only the clip cards, to update their "used as" line, and leaves the
                    // spinner the user is touching in place.
                    renderClips()
                }
                override fun onNothingSelected(p: AdapterView<*>?) {}
            }
            slotsBox.addView(sp)
        }
    }

    private fun renderClips() {
        clipsBox.removeAllViews()
        val clips = lib.list()
        if (clips.isEmpty()) {
            clipsBox.addView(bodyText(this,
                "Nessun audio. Aggiungine uno qui sotto.", NexusTheme.AMBER))
            return
        }
        for (c in clips) {
            // Collects the labels of every phase currently pointing at this clip, e.g. "Saluto ·
            // Menu"; empty means unassigned and selects the muted color below.
            val usedIn = PromptKind.values()
                .filter { lib.slotClip(it)?.id == c.id }
                .joinToString(" · ") { slotInfo(it).first }
            val box = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = premiumBg(this@AudioLibraryActivity, NexusTheme.SURFACE_ALT, NexusTheme.BORDER, 14)
                setPadding(dp(16), dp(14), dp(16), dp(14))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(10) }
            }
            box.addView(TextView(this).apply {
                text = "🎵  ${c.name}"; textSize = 16f
                setTextColor(NexusTheme.TEXT)
                typeface = Typeface.DEFAULT_BOLD
            })
            box.addView(bodyText(this,
                fmtDuration(c.durationMs) + if (usedIn.isNotEmpty()) "  ·  usato come: $usedIn" else "  ·  non assegnato",
                if (usedIn.isNotEmpty()) NexusTheme.EMERALD else NexusTheme.MUTED))
            box.addView(row(this) {
                // Each button captures its own Clip c, so actions act on the card they belong to.
                addView(secondaryButton(this@AudioLibraryActivity, "Ascolta", "▶", NexusTheme.SURFACE_ALT, NexusTheme.CYAN) { play(c) })
                addView(secondaryButton(this@AudioLibraryActivity, "Rinomina", "⚙️", NexusTheme.SURFACE_ALT, NexusTheme.TEXT) { rename(c) })
            })
            box.addView(row(this) {
                addView(secondaryButton(this@AudioLibraryActivity, "Elimina", "❌", NexusTheme.SURFACE_ALT, NexusTheme.ROSE) { confirmDelete(c) })
            })
            clipsBox.addView(box)
        }
    }

    private fun play(c: Clip) {
        // Stops and frees any preview still playing, so only one clip sounds at a time.
        player?.release()
        player = MediaPlayer().apply {
            setDataSource(lib.file(c).absolutePath)
            setOnCompletionListener {
                it.release()
                // Clears the field only if it still holds this instance; a later play() may
                // already have replaced it with a newer player.
                if (player === it) player = null
            }
            // prepare() is synchronous and runs on the calling UI thread before playback starts.
            prepare(); start()
        }
    }

    private fun rename(c: Clip) {
        // The current name is preselected so typing replaces it.
        val f = EditText(this).apply { setText(c.name); setSelectAllOnFocus(true) }
        AlertDialog.Builder(this)
            .setTitle("Rinomina audio")
            .setView(f)
            .setPositiveButton("Salva") { _, _ -> lib.rename(c.id, f.text.toString()); refresh() }
            .setNegativeButton("Annulla", null).show()
    }

    private fun confirmDelete(c: Clip) {
        AlertDialog.Builder(this)
            .setTitle("Eliminare l'audio?")
            .setMessage("\"${c.name}\" verrà eliminato e tolto dalle fasi a cui è assegnato.")
            .setPositiveButton("Elimina") { _, _ -> lib.delete(c.id); refresh() }
            .setNegativeButton("Annulla", null).show()
    }

    // --- importazione file ---

    private fun pickFiles() {
        // Lets the user pick several audio documents at once; the result comes back in
        // onActivityResult under REQ_PICK.
        val i = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("audio/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        @Suppress("DEPRECATION")
        startActivityForResult(i, REQ_PICK)
    }

    private fun toggleRecord() {
        // Without the permission it only asks for it and returns; the next tap goes ahead once it
        // is granted.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 2); return
        }
        if (recorder.isRecording) {
            // A blank name field falls back to "Registrazione" plus day/month and hour:minute.
            val name = fName.text.toString().ifBlank {
                "Registrazione " + SimpleDateFormat("dd/MM HH:mm", Locale.ITALY).format(Date())
            }
            // stop returns the saved clip, or null when saving failed, which decides the toast.
            val c = recorder.stop(name)
            recBtn?.text = "● Registra"
            fName.setText("")
            refresh()
            toast(if (c != null) "Registrazione salvata" else "Registrazione non riuscita")
        } else {
            // start reports whether the microphone could be opened; the button label changes only
            // on success.
            if (recorder.start()) {
                recBtn?.text = "■ Ferma e salva"
                toast("Registrazione in corso")
            } else toast("Microfono non disponibile")
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores other request codes, cancelled pickers and empty results.
        if (requestCode == REQ_PICK && resultCode == RESULT_OK && data != null) {
            val uris = mutableListOf<Uri>()
            // Multiple picks arrive in clipData and a single pick in data; data.data is read only
            // when clipData is null.
            data.clipData?.let { cd ->
                for (j in 0 until cd.itemCount) uris.add(cd.getItemAt(j).uri)
            } ?: data.data?.let { uris.add(it) }
            scope.launch {
                var ok = 0
                for (uri in uris) {
                    // Reads the display name from the provider; a cursor with no rows gives null.
                    val name = contentResolver.query(uri, null, null, null, null)?.use { cur ->
                        if (cur.moveToFirst()) cur.getString(cur.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
                        else null
                    }
                    // The typed name applies only when exactly one file was picked; otherwise
                    // "promo.mp3" becomes "promo", and "Audio" is the last fallback.
                    val base = (if (uris.size == 1 && fName.text.isNotBlank()) fName.text.toString()
                        else name?.substringBeforeLast('.')) ?: "Audio"
                    // First hands the raw bytes to lib.add; if the stream can't be opened or
                    // lib.add returns null, AudioImport.toWav converts the file and it is added
                    // again.
                    val added = withContext(Dispatchers.IO) {
                        contentResolver.openInputStream(uri)?.use { it.readBytes() }?.let { lib.add(base, it) }
                            ?: AudioImport.toWav(this@AudioLibraryActivity, uri)?.let { lib.add(base, it) }
                    }
                    if (added != null) ok++
                }
                fName.setText("")
                refresh()
                // Picking 3 files with 2 added gives "2 importati, 1 non supportati"; all
                // successes give the single count.
                toast(if (ok == uris.size) "$ok audio importati"
                      else "$ok importati, ${uris.size - ok} non supportati")
            }
        }
    }

    // --- generazione ElevenLabs ---

    private fun loadVoices() {
        // Saves first so a newly typed key is stored and then read back through sip.
        saveEleven()
        val key = sip.elevenKey()
        if (key.isEmpty()) { toast("Inserisci la chiave API ElevenLabs"); return }
        scope.launch {
            // runCatching turns any error from the request into the failure toast instead of
            // crashing the coroutine.
            runCatching { ElevenLabsPromptSource.listVoices(key) }
                .onSuccess { list ->
                    voices = list
                    voiceSpinner.adapter = ArrayAdapter(this@AudioLibraryActivity,
                        android.R.layout.simple_spinner_dropdown_item, list.map { it.second })
                    // Choosing a voice name copies its id into fVoice, which is what saveEleven
                    // stores and generate uses. The spinner's own first selection is no choice, so
                    // it fills fVoice only while the field is empty.
                    voiceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        private var initial = true
                        override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                            if (initial) { initial = false; if (fVoice.text.isNotBlank()) return }
                            voices.getOrNull(pos)?.let { fVoice.setText(it.first) }
                        }
                        override fun onNothingSelected(p: AdapterView<*>?) {}
                    }
                    toast("${list.size} voci caricate")
                }
                .onFailure { toast("Errore: ${it.message}") }
        }
    }

    private fun saveEleven() {
        // An empty field keeps the stored key; the voice id is saved exactly as typed, even when
        // empty.
        val k = fKey.text.toString().ifEmpty { sip.elevenKey() }
        sip.saveEleven(k, fVoice.text.toString())
    }

    private fun generate() {
        saveEleven()
        val text = fText.text.toString().trim()
        // Validation reads the just-saved values, so a key kept from before is enough without
        // retyping.
        if (text.isEmpty() || sip.elevenKey().isEmpty() || sip.elevenVoice().isEmpty()) {
            toast("Servono testo, chiave API e Voice ID"); return
        }
        scope.launch {
            // Shown before the request starts, since synthesis may take a while.
            toast("Generazione in corso...")
            runCatching {
                // Always synthesizes with PromptKind.MENU, whatever phase is chosen in genAssign.
                ElevenLabsPromptSource(sip.elevenKey(), sip.elevenVoice())
                    .synthesize(PromptKind.MENU, text)
            }.onSuccess { wav ->
                val name = fName.text.toString().ifBlank { text.take(24) }
                // lib.add returns null when it rejects the returned audio, which is reported as an
                // invalid format.
                val clip = lib.add(name, wav)
                if (clip == null) toast("Formato non valido")
                else {
                    // se ha assegnato a una fase, collegalo subito
                    PromptKind.values().getOrNull(genAssign.selectedItemPosition - 1)
                        ?.let { lib.assign(it, clip.id) }
                    fName.setText(""); refresh()
                    toast("Audio generato")
                }
            }.onFailure { toast("Errore: ${it.message}") }
        }
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_LONG).show()

    override fun onDestroy() {
        player?.release()
        // A recording still running is saved under a fixed name instead of being left open.
        if (recorder.isRecording) recorder.stop("Registrazione")
        // Cancels pending imports, voice loads and generations so they can't update views of a
        // destroyed activity.
        scope.cancel()
        super.onDestroy()
    }

    private companion object {
        /**
         * Tells the file picker's result apart in onActivityResult; the microphone permission
         * request uses 2.
         */
        const val REQ_PICK = 31
    }
}
