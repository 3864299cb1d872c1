/*
 * Shows a refreshable list of contractors fetched from container.api, with a button to create one
 * and cards that open editing by id. Three remembered values (items, error, refreshing) hold all
 * state, and both the first load and pull-to-refresh run the same sequence: set refreshing, clear
 * error, fetch, then reset refreshing in finally. A failed fetch only assigns error, so any
 * earlier list stays visible. The list then renders the create button, an optional error card, and
 * either a placeholder or one card per contractor.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.ContractorInfo
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import com.valvinor.finances.nativeapp.ui.components.EmptyState
import com.valvinor.finances.nativeapp.ui.components.ErrorCard
import kotlinx.coroutines.launch

@Composable
fun ContractorsScreen(
    container: AppContainer,
    onCreate: () -> Unit = {},
    onEdit: (Int) -> Unit = {},
    onBack: (() -> Unit)? = null
) {
    // Kept across recompositions; because a failed fetch never clears it, earlier contractors can
    // appear beside the error card.
    var items by remember { mutableStateOf<List<ContractorInfo>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Drives both the refresh indicator and the placeholder text, so an empty list reads as
    // loading rather than empty while a fetch runs.
    var refreshing by remember { mutableStateOf(false) }
    // Needed because onRefresh is a plain callback, not a suspend context; coroutines in this
    // scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The Unit key runs this load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        refreshing = true
        error = null
        // If e.message is null, error stays null and no ErrorCard is shown for that failure.
        try { items = container.api.contractors() } catch (e: Exception) {
            error = e.message
        } finally {
            // Runs whether the fetch returns or throws, so the indicator cannot stay on after an
            // error.
            refreshing = false
        }
    }

    ScreenWithOptionalBack("Contractors", onBack) {
        // Same steps as the initial load, so a change to one should be mirrored in the other.
        RefreshList(refreshing = refreshing, onRefresh = { scope.launch {
            refreshing = true
            error = null
            try {
                items = container.api.contractors()
            } catch (e: Exception) {
                error = e.message
            } finally {
                refreshing = false
            }
        } }) {
            item {
                Button(onClick = onCreate, contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 14.dp, vertical = 9.dp)) {
                    Icon(Icons.Outlined.Add, null, Modifier.size(16.dp)); Spacer(Modifier.width(6.dp)); Text("New contractor")
                }
            }

            // The error is added above the list rather than replacing it, so items and error can
            // show together.
            error?.let {
                item { ErrorCard(it) }
            }

            if (items.isEmpty()) {
                item {
                    // Example: during the first load the title is "Loading" with "Loading
                    // contractors..."; a successful empty result gives "No contractors" with "No
                    // contractors yet."
                    val message = if (refreshing) "Loading contractors..." else "No contractors yet."
                    EmptyState(if (refreshing) "Loading" else "No contractors", message)
                }
            } else {
                // Each card passes contractor.id to onEdit, and any null optional field is shown
                // as "Not set".
                items(items) { contractor ->
                    Card(modifier = Modifier.clickable { onEdit(contractor.id) }) {
                        Column(
                            modifier = Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            Text(contractor.name, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                            TwoColumnRow("Email", contractor.email ?: "Not set", "TIN last 4", contractor.tinLast4 ?: "Not set")
                            TwoColumnRow("Business", contractor.businessName ?: "Not set", "City", contractor.city ?: "Not set")
                            Text("Tap to edit", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, modifier = Modifier.align(Alignment.Start))
                        }
                    }
                }
            }
        }
    }
}

/** Two labelled values side by side, as on the contractor cards. */
@Composable
private fun TwoColumnRow(label1: String, value1: String, label2: String, value2: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Equal weights split the row in half regardless of text length; long values are cut to
        // one line with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(label1, style = MaterialTheme.typography.labelSmall)
            Text(value1, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(Modifier.weight(1f)) {
            Text(label2, style = MaterialTheme.typography.labelSmall)
            Text(value2, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
