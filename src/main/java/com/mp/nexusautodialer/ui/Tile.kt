/*
 * Wraps the views of one tile so callers can restyle it as done or selected; both methods replace
 * the whole background, so whichever runs last decides how it looks.
 */
package com.mp.nexusautodialer.ui

import android.widget.LinearLayout
import android.widget.TextView

// Piccolo componente “tile” (badge + titolo + sottotitolo + stato)
class Tile(
    val view: LinearLayout,
    val badge: TextView,
    val title: TextView,
    val subtitle: TextView,
    val state: TextView
) {
    fun setDone(done: Boolean, doneText: String = "Fatto", todoText: String = "Da fare") {
        state.text = if (done) "✔  $doneText" else "●  $todoText"
        state.setTextColor(if (done) NexusTheme.EMERALD else NexusTheme.AMBER)
        view.background = view.context.gradientBg(
            intArrayOf(NexusTheme.SURFACE_HI, NexusTheme.SURFACE),
            20,
            if (done) withAlpha(NexusTheme.EMERALD, 0.55f) else withAlpha(NexusTheme.CYAN, 0.25f)
        )
    }

    fun setSelected(on: Boolean) {
        view.background = if (on) {
            view.context.gradientBg(
                intArrayOf(withAlpha(NexusTheme.CYAN, 0.22f), withAlpha(NexusTheme.VIOLET, 0.18f)),
                20,
                NexusTheme.CYAN
            )
        } else {
            view.context.gradientBg(
                intArrayOf(NexusTheme.SURFACE_HI, NexusTheme.SURFACE),
                20,
                withAlpha(NexusTheme.CYAN, 0.18f)
            )
        }
        // Only the title color changes here; the state text keeps whatever setDone last wrote.
        title.setTextColor(if (on) NexusTheme.CYAN else NexusTheme.TEXT)
    }
}
