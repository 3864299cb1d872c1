/*
 * Shows a refreshable list of templates loaded by a caller-supplied suspend function, with an
 * error line, an empty-state message and one card per template. Three remembered state values
 * (items, error, refreshing) are written only by the local load function and read by the list on
 * each recomposition. The first composition starts load, and each refresh request launches it
 * again in the remembered coroutine scope.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Badge
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valvinor.finances.nativeapp.data.TemplateInfo
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TemplateListScreen(title: String, onBack: () -> Unit, fetch: suspend () -> List<TemplateInfo>) {
    var items by remember { mutableStateOf(emptyList<TemplateInfo>()) }
    var error by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Loads the templates once; the refresh gesture reloads them.
    suspend fun load() {
        refreshing = true
        // Clearing the error first means the error line and the empty-state check reflect only the
        // current attempt.
        error = null
        try {
            // If fetch throws, items keeps its previous value, so earlier cards stay visible
            // alongside the error.
            items = fetch()
        } catch (e: Exception) {
            error = e.message
        } finally {
            // The finally block resets the flag even when fetch throws, so refreshing never stays
            // true after a failed load.
            refreshing = false
        }
    }

    // The Unit key runs this effect once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }
    ScreenWithOptionalBack(title, onBack) {
        RefreshList(
            refreshing = refreshing,
            onRefresh = { scope.launch { load() } },
        ) {
            item { ErrorText(error) }
            // Hidden while a load runs or an error is set, so the message does not appear during
            // the first fetch.
            if (items.isEmpty() && error == null && !refreshing) {
                item { Text("No templates.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            // Template ids must be unique within the list, because lazy lists reject duplicate
            // keys.
            items(items, key = { it.id }) { t ->
                ElevatedCard {
                    Text(t.name, style = MaterialTheme.typography.titleSmall)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                        if (t.autoGenerate) Badge(containerColor = MaterialTheme.colorScheme.secondaryContainer) { Text("auto") }
                        t.amountFixed?.let { Badge(containerColor = MaterialTheme.colorScheme.surfaceVariant) { Text("$it") } }
                    }
                    // With vendor "V" and category "C" this gives "From: V · Category: C"; with
                    // both null it is empty and the line is skipped.
                    val meta = listOfNotNull(
                        t.vendor?.let { "From: $it" },
                        t.categoryName?.let { "Category: $it" },
                    ).joinToString(" · ")
                    if (meta.isNotEmpty()) {
                        Text(meta, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}
