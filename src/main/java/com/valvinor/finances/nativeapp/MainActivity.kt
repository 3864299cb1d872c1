/*
 * Hosts the Compose UI, passing the application's container to CopperNav, and copies any route
 * extra from the launch intent or a later intent into CopperApp.pendingRoute.
 */
package com.valvinor.finances.nativeapp

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.ui.CopperNav
import com.valvinor.finances.nativeapp.ui.theme.CopperTheme
import com.valvinor.finances.nativeapp.widget.EXTRA_OPEN_ROUTE

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val app = application as CopperApp
        consumeOpenRoute(intent, app)
        setContent {
            CopperTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    CopperNav(app.container)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this new intent rather than the original
        // launch intent.
        setIntent(intent)
        consumeOpenRoute(intent, application as CopperApp)
    }

    private fun consumeOpenRoute(intent: Intent?, app: CopperApp) {
        // The extra is trimmed, and a missing or blank one becomes empty, so it never clears a
        // route already pending; e.g. "  home " stores "home".
        val route = intent?.getStringExtra(EXTRA_OPEN_ROUTE)?.trim().orEmpty()
        if (route.isNotEmpty()) {
            app.pendingRoute = route
        }
    }
}
