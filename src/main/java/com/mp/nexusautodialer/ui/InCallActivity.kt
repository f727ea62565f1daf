/*
 * Shows one call from CallRegistry and lets the user answer, reject or hang up. A ringing call is
 * preferred over others; with no registered call the activity finishes at once. The call state is
 * read once in onCreate to choose the icon, labels and whether an answer button appears. The
 * hang-up button reads the state again when tapped.
 */
package com.mp.nexusautodialer.ui

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.telecom.Call
import android.telecom.VideoProfile
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.mp.nexusautodialer.telecom.CallRegistry
import com.mp.nexusautodialer.ui.NexusTheme.CYAN
import com.mp.nexusautodialer.ui.NexusTheme.DARK_TEXT
import com.mp.nexusautodialer.ui.NexusTheme.EMERALD
import com.mp.nexusautodialer.ui.NexusTheme.MUTED
import com.mp.nexusautodialer.ui.NexusTheme.ROSE
import com.mp.nexusautodialer.ui.NexusTheme.SURFACE_ALT
import com.mp.nexusautodialer.ui.NexusTheme.TEXT

/**
 * Schermata di chiamata in arrivo o in corso.
 */
class InCallActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With one active call and one ringing call registered, the ringing call is chosen;
        // otherwise the first registered call is used.
        val call = CallRegistry.calls.firstOrNull { it.details.state == Call.STATE_RINGING }
            ?: CallRegistry.calls.firstOrNull()
        if (call == null) { finish(); return }

        // For a tel: handle the scheme-specific part is the dialed number itself; a null handle
        // shows the placeholder.
        val number = call.details.handle?.schemeSpecificPart ?: "Numero sconosciuto"
        // This value is fixed for the screen's lifetime, so the layout does not change if the call
        // is answered or drops later.
        val ringing = call.details.state == Call.STATE_RINGING

        setContentView(page(this) {
            gravity = Gravity.CENTER_HORIZONTAL
            addView(TextView(this@InCallActivity).apply {
                text = if (ringing) "📞" else "✆"
                textSize = 72f
                gravity = Gravity.CENTER
                setTextColor(if (ringing) CYAN else EMERALD)
                setPadding(0, dp(24), 0, dp(8))
            })
            addView(statusPill(
                if (ringing) "CHIAMATA IN ARRIVO" else "CHIAMATA IN CORSO",
                "🔌", SURFACE_ALT, if (ringing) CYAN else EMERALD
            ).apply { layoutParams = LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(8) } })
            addView(TextView(this@InCallActivity).apply {
                text = number; textSize = 30f
                setTypeface(Typeface.DEFAULT_BOLD)
                setTextColor(TEXT); gravity = Gravity.CENTER
                setPadding(0, dp(24), 0, dp(24))
            })
            addView(premiumCard {
                if (ringing) {
                    addView(primaryButton("Rispondi", "📞", EMERALD, DARK_TEXT) {
                        // The call is answered as audio only, and the screen closes right after.
                        call.answer(VideoProfile.STATE_AUDIO_ONLY); finish()
                    })
                }
                addView(primaryButton(
                    if (ringing) "Rifiuta" else "Chiudi chiamata", "❌", ROSE, DARK_TEXT
                ) {
                    // The state is read again at tap time. If the call was answered elsewhere
                    // after the screen was built, the button still says Rifiuta but disconnects
                    // the call instead. reject(false, null) sends no text reply.
                    if (call.details.state == Call.STATE_RINGING) call.reject(false, null)
                    else call.disconnect()
                    finish()
                })
            })
            addView(bodyText(this@InCallActivity,
                "NEXUS DIALER • chiamata gestita dal sistema", MUTED).apply {
                gravity = Gravity.CENTER
            })
        })
    }
}
