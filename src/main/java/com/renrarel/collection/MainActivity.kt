package com.renrarel.collection

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color

/**
 * Holds any incoming link in Compose state, so a new link recomposes App without recreating the
 * activity.
 */
class MainActivity : ComponentActivity() {
    // Link from an ACTION_VIEW intent, handed to App until it is consumed
    private val incomingLink = mutableStateOf<String?>(null)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A reused activity gets new links here; setIntent keeps later intent reads current, and
        // an unconsumed link is replaced.
        if (intent.action == Intent.ACTION_VIEW) incomingLink.value = intent.dataString
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before setContent so the first composition already sees a launch link.
        if (intent?.action == Intent.ACTION_VIEW) incomingLink.value = intent.dataString
        super.onCreate(savedInstanceState)
        window.statusBarColor = android.graphics.Color.rgb(15, 29, 39)
        window.navigationBarColor = android.graphics.Color.rgb(15, 29, 39)
        // Clearing all flags drops light-bar mode, so bar icons are light against the dark bars.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = 0
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = Color(0xFFB4DEDD), onPrimary = Color(0xFF102A32), secondaryContainer = Color(0xFF486B70), onSecondaryContainer = ink, surface = mist, onSurface = ink, onSurfaceVariant = secondary, outline = Color(0xFF78989B), surfaceContainerHigh = Color(0xFF233C47))) {
                CompositionLocalProvider(LocalContentColor provides ink) {
                    // Resetting to null stops App from acting on the same link again.
                    App(incomingLink.value, onConsumeLink = { incomingLink.value = null })
                }
            }
        }
    }
}
