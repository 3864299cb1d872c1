/*
 * Lets the user pick which entity the app and its quick-time widget work against. On first
 * composition it reads whether the timer is running, fetches the entity list and the current
 * selection from the API, and shows them as a tappable list. A tap first tells the server, then
 * stores the choice locally and in the timer store, refreshes every widget and closes the screen.
 * All screen state lives in remembered Compose state, so it starts from scratch whenever the
 * activity is recreated.
 */
package com.valvinor.finances.nativeapp.widget

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valvinor.finances.nativeapp.CopperApp
import com.valvinor.finances.nativeapp.data.EntityInfo
import com.valvinor.finances.nativeapp.ui.theme.CopperTheme
import kotlinx.coroutines.launch

/**
 * Any failure during loading or switching is reported on this screen, and the activity closes only
 * after a successful switch.
 */
class WidgetEntityPickerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as CopperApp
        setContent {
            CopperTheme {
                var entities by remember { mutableStateOf<List<EntityInfo>>(emptyList()) }
                var activeId by remember { mutableStateOf<Int?>(null) }
                var error by remember { mutableStateOf<String?>(null) }
                // Starts true so the screen shows "Loading…" instead of an empty list until the
                // fetch below has finished.
                var loading by remember { mutableStateOf(true) }
                var timerActive by remember { mutableStateOf(false) }
                val scope = rememberCoroutineScope()

                // The Unit key runs this block once when the content first composes. Recomposition
                // caused by the state writes inside it does not start it again.
                LaunchedEffect(Unit) {
                    try {
                        // This check runs before the network call, so an exception thrown here
                        // skips the fetch and leaves the list empty.
                        timerActive = TimerStore(this@WidgetEntityPickerActivity).snapshot().phase != TimerPhase.Idle
                        val nav = app.container.api.nav()
                        entities = nav.entities
                        // If the server reports no active entity, the locally stored id is used
                        // instead. If neither exists, activeId stays null and no row gets a check
                        // mark.
                        activeId = nav.activeEntityId ?: app.container.tokenStore.getEntityId()
                    } catch (e: Exception) {
                        // When the exception has no message, error stays null, so nothing is shown
                        // and the list is simply empty.
                        error = e.message
                    } finally {
                        // Runs on both success and failure, so the list area always replaces the
                        // loading text.
                        loading = false
                    }
                }

                Scaffold(
                    topBar = {
                        TopAppBar(
                            title = { Text("Select entity") },
                            navigationIcon = {
                                TextButton(onClick = { finish() }) { Text("Cancel") }
                            },
                        )
                    },
                ) { pad ->
                    Column(
                        modifier = Modifier.padding(pad).padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // This warning only informs the user. Switching continues either way.
                        if (timerActive) {
                            Text(
                                "A timer is in progress. Switching entity keeps that clock running.",
                                modifier = Modifier.padding(bottom = 12.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        error?.let {
                            Text(
                                it,
                                modifier = Modifier.padding(bottom = 8.dp),
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                        // Both error and list can show together: after a failed load the error
                        // text appears above an empty list.
                        if (loading) {
                            Text("Loading…")
                        } else {
                            LazyColumn {
                                // Rows are keyed by id so they stay stable across recompositions.
                                // Compose rejects duplicate keys, so the ids must be unique.
                                items(entities, key = { it.id }) { e ->
                                    val selected = e.id == activeId
                                    Text(
                                        text = if (selected) "✓  ${e.name}" else e.name,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable {
                                                // The scope belongs to this composition, so a switch
                                                // still running when the screen leaves composition
                                                // is cancelled.
                                                scope.launch {
                                                    try {
                                                        // The server is updated first. If it throws, no
                                                        // local store is touched and the user sees a toast.
                                                        app.container.api.setEntity(e.id)
                                                        app.container.tokenStore.setEntityId(e.id)

                                                        // The name is stored along with the id, presumably
                                                        // so the timer store can display the entity without
                                                        // another fetch.
                                                        TimerStore(this@WidgetEntityPickerActivity).setEntity(e.id, e.name)

                                                        // This runs after every store write, so the
                                                        // refreshed widgets pick up the new entity.
                                                        QuickTimeWidgetUpdater.updateAll(this@WidgetEntityPickerActivity)
                                                        finish()
                                                    } catch (ex: Exception) {
                                                        // A null exception message falls back to this fixed
                                                        // text.
                                                        Toast.makeText(
                                                            this@WidgetEntityPickerActivity,
                                                            ex.message ?: "Could not switch",
                                                            Toast.LENGTH_SHORT,
                                                        ).show()
                                                    }
                                                }
                                            }
                                            .padding(vertical = 14.dp),
                                        style = MaterialTheme.typography.titleMedium,
                                    )
                                    // Each row, including the last, is followed by a divider.
                                    HorizontalDivider()
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
