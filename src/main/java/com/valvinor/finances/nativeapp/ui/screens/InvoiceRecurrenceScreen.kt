/*
 * Shows recurring invoices in a refreshable list where each entry has an active switch and a
 * delete button. The screen creates three remembered states (items, error, refreshing) and passes
 * the same MutableState objects down to the list content and every item, so any reload updates one
 * shared set. Reloads triggered by pull-to-refresh or by an item action go through
 * invoiceRecurrenceLoad, launched in the screen's coroutine scope.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.RecurrenceInfo
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun InvoiceRecurrenceScreen(container: AppContainer, onCreate: () -> Unit = {}, onBack: (() -> Unit)? = null) {
    // Held with remember, so these survive recomposition but start empty again once the screen
    // leaves composition and returns.
    val items = remember { mutableStateOf<List<RecurrenceInfo>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the first load starts once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { invoiceRecurrenceRefresh(container, refreshing, error, items) }
    ScreenWithOptionalBack("Recurring invoices", onBack) {
        // onRefresh is not a suspend callback, so the load is launched in the remembered scope,
        // which is cancelled when the screen leaves composition.
        RefreshList(refreshing = refreshing.value, onRefresh = { scope.launch { invoiceRecurrenceLoad(container, refreshing, error, items) } }) {
            InvoiceRecurrenceListContent(error, onCreate, items, refreshing, scope, container)
        }
    }
}

// Reloads the list, keeping the refresh indicator on until the request ends
internal suspend fun invoiceRecurrenceLoad(
    container: AppContainer,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    items: MutableState<List<RecurrenceInfo>>,
) {
    // Clearing the error first hides a stale message while the new request runs.
    refreshing.value = true; error.value = null
    // On failure the previous list stays in items; finally turns the indicator off on both success
    // and failure.
    try { items.value = container.api.invoiceRecurrence() } catch (e: Exception) { error.value = e.message } finally { refreshing.value = false }
}

// One recurrence: template, customer and schedule, an active switch and a delete button.
@Composable
internal fun InvoiceRecurrenceItem(
    recurrence: RecurrenceInfo,
    scope: CoroutineScope,
    container: AppContainer,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    items: MutableState<List<RecurrenceInfo>>,
) {
    // Binds the shared states so both actions below reload the same list after their request.
    suspend fun load() = invoiceRecurrenceLoad(container, refreshing, error, items)
    // listOfNotNull drops a null vendor or frequency; e.g. vendor null and frequency "monthly"
    // give "monthly · next " followed by the next run date.
    val subtitle = listOfNotNull(recurrence.vendorName, recurrence.frequency, "next ${recurrence.nextRunDate}").joinToString(" · ")
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(recurrence.templateName ?: "Recurring invoice", style = MaterialTheme.typography.titleMedium)
            Text(subtitle, style = MaterialTheme.typography.bodyMedium)
            // A failed update is swallowed by runCatching, but load() still runs, so the
            // switch falls back to the server's value.
            Switch(checked = recurrence.isActive, onCheckedChange = {
                scope.launch { runCatching { container.api.updateInvoiceRecurrence(recurrence.id, mapOf("active" to it)) }; load() }
            })
            // A failed delete is swallowed the same way, so the reload leaves the item in the
            // list.
            TextButton(onClick = {
                scope.launch { runCatching { container.api.deleteInvoiceRecurrence(recurrence.id) }; load() }
            }) { Text("Delete", color = MaterialTheme.colorScheme.error) }
        }
    }
}
