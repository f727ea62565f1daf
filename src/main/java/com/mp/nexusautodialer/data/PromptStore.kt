/*
 * Answers which audio file a prompt plays: the file of the clip that AudioLibrary has assigned to
 * the PromptKind slot, so the library's slots stay the only record of it.
 */
package com.mp.nexusautodialer.data

import android.content.Context
import com.mp.nexusautodialer.domain.PromptKind

/** Percorso del file audio di ogni fase, letto dalla libreria audio. */
class PromptStore(context: Context) {

    private val library = AudioLibrary(context)

    /** Absolute path of the slot's WAV, or null when the slot has no clip. */
    fun path(kind: PromptKind): String? = library.slotClip(kind)?.let { library.file(it).absolutePath }
}
