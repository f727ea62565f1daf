/*
 * Keeps the audio library: each clip is a WAV file under filesDir/audio named by its id, with its
 * name and duration in the private "audio" SharedPreferences file, and each PromptKind slot holds
 * the id of the clip it plays. The slots are the single record of which file a prompt plays;
 * PromptStore reads them. add() takes only bytes that Wav.parse accepts.
 */
package com.mp.nexusautodialer.data

import android.content.Context
import android.content.SharedPreferences
import com.mp.nexusautodialer.domain.Clip
import com.mp.nexusautodialer.domain.PromptKind
import com.mp.nexusautodialer.domain.Wav
import java.io.File

/**
 * Libreria audio: clip WAV e assegnazione alle fasi della chiamata (PromptKind).
 * Gli id sono "a1", "a2", ... in ordine di aggiunta, e list() segue quell'ordine.
 */
class AudioLibrary(context: Context) {

    private val dir = File(context.filesDir, "audio")
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("audio", Context.MODE_PRIVATE)

    /** Only ids whose file still exists are listed. */
    fun list(): List<Clip> =
        (prefs.getStringSet("ids", null) ?: emptySet())
            .sortedBy { it.drop(1).toIntOrNull() ?: 0 }
            .mapNotNull { clip(it) }

    private fun clip(id: String): Clip? {
        if (!file(id).exists()) return null
        return Clip(id, prefs.getString("name_$id", id) ?: id, prefs.getLong("dur_$id", 0L))
    }

    fun file(c: Clip): File = file(c.id)
    private fun file(id: String) = File(dir, "$id.wav")

    /** Il clip assegnato alla fase, o null se la fase non ne ha (o il clip non esiste più). */
    fun slotClip(kind: PromptKind): Clip? = prefs.getString("slot_${kind.name}", null)?.let { clip(it) }

    /** A null id clears the slot. */
    fun assign(kind: PromptKind, clipId: String?) {
        prefs.edit().apply {
            if (clipId == null) remove("slot_${kind.name}") else putString("slot_${kind.name}", clipId)
        }.apply()
    }

    /** A blank name keeps the old one. */
    fun rename(clipId: String, name: String) {
        if (name.isBlank() || clip(clipId) == null) return
        prefs.edit().putString("name_$clipId", name.trim()).apply()
    }

    /** Removes the file, its name and duration, and every slot that pointed at it. */
    @Synchronized
    fun delete(clipId: String) {
        file(clipId).delete()
        val e = prefs.edit()
            .putStringSet("ids", (prefs.getStringSet("ids", null) ?: emptySet()) - clipId)
            .remove("name_$clipId").remove("dur_$clipId")
        for (k in PromptKind.values()) {
            if (prefs.getString("slot_${k.name}", null) == clipId) e.remove("slot_${k.name}")
        }
        e.apply()
    }

    /**
     * Stores wav as a new clip and returns it, or null when Wav.parse does not accept the bytes
     * (not a 16-bit PCM WAV). A blank name becomes "Audio".
     */
    @Synchronized
    fun add(name: String, wav: ByteArray): Clip? {
        val info = Wav.parse(wav) ?: return null
        val n = prefs.getInt("seq", 0) + 1
        val id = "a$n"
        dir.mkdirs()
        file(id).writeBytes(wav)
        prefs.edit()
            .putInt("seq", n)
            .putStringSet("ids", (prefs.getStringSet("ids", null) ?: emptySet()) + id)
            .putString("name_$id", name.trim().ifBlank { "Audio" })
            .putLong("dur_$id", info.durationMs)
            .apply()
        return Clip(id, name.trim().ifBlank { "Audio" }, info.durationMs)
    }
}
