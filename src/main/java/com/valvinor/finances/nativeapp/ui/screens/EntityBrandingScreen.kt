/*
 * Shows the entity branding settings screen: it fetches the settings once when the screen opens
 * and again from a Reload button, while EntityBrandingContent handles the form and saving. The
 * state holders are created here and passed down as MutableState, so both composables read and
 * write the same values. Saving is only read here, to disable Reload while a save runs.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AccountInfo
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.EntityInfo
import com.valvinor.finances.nativeapp.data.EntitySettings
import kotlinx.coroutines.launch

@Composable
fun EntityBrandingScreen(
    container: AppContainer,
    onEntitiesChanged: suspend (List<EntityInfo>) -> Unit,
    onBack: (() -> Unit)? = null
) {
    // Stays null until the first successful load; a failed reload keeps the previous value.
    val settingsState = remember { mutableStateOf<EntitySettings?>(null) }
    var settings by settingsState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    val refreshingState = remember { mutableStateOf(false) }
    var refreshing by refreshingState
    val savingState = remember { mutableStateOf(false) }
    val saving by savingState
    val scope = rememberCoroutineScope()

    // Clears error before fetching, so afterwards error is non-null only if this fetch failed;
    // refreshing stays true for the whole call.
    suspend fun load() {
        refreshing = true
        error = null
        runCatching { container.api.entitySettings() }
            .onSuccess { settings = it }
            .onFailure { error = it.message ?: "Could not load" }
        refreshing = false
    }

    // The Unit key makes the first load run once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { load() }

    ScreenWithOptionalBack("Entity branding", onBack) {
        Column(Modifier.fillMaxWidth()) {
            Button(
                onClick = {
                    scope.launch {
                        load()
                        // Reading error after load tells success from failure; on failure the
                        // message line is left as it was.
                        if (error == null) message = "Entities reloaded"
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !refreshing && !saving
            ) {
                Text(if (refreshing) "Reloading…" else "Reload")
            }
            // The error and message lines, the form and its Save button.
            EntityBrandingContent(scope, container, onEntitiesChanged, refreshingState, errorState, settingsState, messageState, savingState)
        }
    }
}
