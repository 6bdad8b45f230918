/*
 * Launches MainActivity once, optionally on a link, waits out the intro and writes the window as a
 * PNG; it asserts nothing.
 */
package com.renrarel.collection

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The app's start: MainActivity under Robolectric, with -Dlink=… as an ACTION_VIEW link; saves target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        // setAction returns the same intent, so the parsed link becomes its data. With no property
        // set, the launch is plain.
        System.getProperty("link")?.let { intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
        val scenario = ActivityScenario.launch<MainActivity>(intent)
        // After 2000 ms the intro is gone before the capture.
        compose.mainClock.advanceTimeBy(2_000)
        scenario.onActivity {
            val view = it.window.decorView
            // NATIVE graphics mode makes this draw real pixels. PNG ignores the quality value of
            // 100, and the target directory must already exist.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
    }
}
