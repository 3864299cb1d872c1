package com.valvinor.finances.nativeapp.data

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.plaid.link.OpenPlaidLink
import com.plaid.link.configuration.LinkTokenConfiguration
import com.plaid.link.result.LinkExit
import com.plaid.link.result.LinkSuccess

/**
 * Remembers a Plaid Link launcher. Call the returned lambda with a link token to
 * open the Plaid Link flow. [onSuccess] receives the public token on success;
 * [onExit] is called when the user closes without completing.
 */
@Composable
fun rememberPlaidLinkLauncher(
    onSuccess: (publicToken: String) -> Unit,
    onExit: (String?) -> Unit = {},
): (linkToken: String) -> Unit {
    // Must be registered during composition, before any launch; the result lambda maps LinkSuccess
    // to the public token and LinkExit to a message, preferring displayMessage over errorMessage.
    val launcher = rememberLauncherForActivityResult(
        contract = OpenPlaidLink(),
        onResult = { result ->
            when (result) {
                is LinkSuccess -> onSuccess(result.publicToken)
                is LinkExit -> onExit(result.error?.displayMessage ?: result.error?.errorMessage)
            }
        }
    )
    // Keyed on launcher so callers get the same lambda across recompositions while the launcher is
    // unchanged.
    return remember(launcher) {
        { linkToken: String ->
            val config = LinkTokenConfiguration.Builder()
                .token(linkToken)
                .build()
            // Each call builds a fresh configuration from the given token.
            launcher.launch(config)
        }
    }
}
