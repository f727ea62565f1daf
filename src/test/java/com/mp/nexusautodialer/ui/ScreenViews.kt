/*
 * Finds a screen's views by what they show and taps them the way a user would, for the screen
 * tests in this package.
 */
package com.mp.nexusautodialer.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

private fun View.tree(): Sequence<View> = sequence {
    yield(this@tree)
    if (this@tree is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).tree())
}

/** The text view showing label: exactly, after an icon, or as its beginning. */
internal fun Activity.shown(label: String): TextView {
    val views = window.decorView.tree().filterIsInstance<TextView>().toList()
    return views.firstOrNull { it.text.toString() == label }
        ?: views.firstOrNull { it.text.endsWith("  $label") || it.text.endsWith(" $label") }
        ?: views.first { it.text.startsWith(label) }
}

/** Taps what shows label (or the tile or card around it that takes the tap), then runs the main looper. */
internal fun Activity.tap(label: String) {
    var v: View = shown(label)
    if (v !is CompoundButton) while (!v.hasOnClickListeners()) v = v.parent as View
    v.performClick()
    idleMain()
}

internal fun Activity.field(hint: String): EditText =
    window.decorView.tree().filterIsInstance<EditText>().first { it.hint?.toString() == hint }

internal fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until done() holds, for at most 15 s. */
internal fun waitFor(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < end) {
        idleMain()
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}
