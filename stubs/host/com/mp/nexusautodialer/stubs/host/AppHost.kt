/*
 * The start: Robolectric stands in for the phone as the app's host. Like a launcher, it asks the
 * package manager for the app's launch intent (the manifest's MAIN/LAUNCHER activity) and brings
 * that activity up through its real classes, or the manifest activity named by -Dactivity=NAME.
 * It prints the text of the visible views and saves a screenshot to target/start-NAME.png.
 * The licence checks the screens make on opening go to the licence server stand-in on 127.0.0.1.
 * Run: mvn -q test -Dtest=AppHost [-Dactivity=SipActivity]
 */
package com.mp.nexusautodialer.stubs.host

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mp.nexusautodialer.data.LicenseStore
import com.mp.nexusautodialer.stubs.keystore.AndroidKeyStoreStandIn
import com.mp.nexusautodialer.stubs.licence.LicenceStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        LicenseStore.site = LicenceStandIn().start().site
        val context = RuntimeEnvironment.getApplication()
        val pm = context.packageManager
        val wanted = System.getProperty("activity").orEmpty()
        val intent = if (wanted.isBlank()) {
            pm.getLaunchIntentForPackage(context.packageName) ?: error("no launcher activity")
        } else {
            val info = pm.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES)
            val name = info.activities.orEmpty().map { it.name }
                .firstOrNull { it == wanted || it.endsWith(".$wanted") }
                ?: error("no activity $wanted in the manifest")
            Intent().setClassName(context, name)
        }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        ShadowLooper.idleMainLooper()

        val root = activity.window.decorView
        println("== ${cls.simpleName} ==")
        printTexts(root)

        val width = 1080
        root.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        val height = root.measuredHeight.coerceIn(1, 6000)
        root.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/start-${cls.simpleName}.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
