package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.RecurrenceInfo
import com.valvinor.finances.nativeapp.ui.components.*
import kotlinx.coroutines.launch

@Composable
fun InvoiceRecurrenceScreen(container: AppContainer, onCreate: () -> Unit = {}, onBack: (() -> Unit)? = null) {
    val items = remember { mutableStateOf<List<RecurrenceInfo>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Reloads the list, keeping the refresh indicator on until the request ends
    suspend fun load() {
        refreshing.value = true; error.value = null
        try { items.value = container.api.invoiceRecurrence() } catch (e: Exception) { error.value = e.message } finally { refreshing.value = false }
    }
    // Keyed on Unit, this runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }
    ScreenWithOptionalBack("Recurring invoices", onBack) {
        RefreshList(refreshing = refreshing.value, onRefresh = { scope.launch { load() } }) {
            item { TextButton(onClick = onCreate, modifier = Modifier.padding(horizontal = Dimens.ScreenPadding.dp)) { Text("New recurring invoice") } }
            // The error box sits above the list, so earlier rows stay visible after a failed
            // refresh; its retry reruns the same load.
            error.value?.let { item { ErrorBox(it) { scope.launch { load() } } } }
            item { AppSelectionCard(label = "Add recurring invoice", selected = false, onClick = onCreate) }
            // The loading box shows only while nothing has loaded yet; a pull-to-refresh over an
            // existing list keeps the old rows visible under the indicator.
            if (items.value.isEmpty() && refreshing.value) item { LoadingBox() }
            else if (items.value.isEmpty()) item { EmptyState("No recurring invoices") }
            else items(items.value) { rec ->
                AppSelectionCard(
                    label = rec.title ?: "Recurring invoice",
                    selected = false,
                    modifier = Modifier.padding(horizontal = Dimens.ScreenPadding.dp)
                ) {
                    // Blank subtitles are skipped rather than rendering an empty text line.
                    if (!rec.subtitle.isNullOrBlank()) {
                        Text(rec.subtitle, style = MaterialTheme.typography.bodyMedium)
                    }
                    // A failed update is swallowed by runCatching, but load() still runs, so the
                    // switch falls back to the server's value. A null active shows as off.
                    Switch(checked = rec.active ?: false, onCheckedChange = {
                        scope.launch { runCatching { container.api.updateInvoiceRecurrence(rec.id, mapOf("active" to it)) }; load() }
                    })
                    // Same pattern as the switch: delete errors are ignored and the reload decides
                    // whether the row stays.
                    AppDangerButton("Delete", onClick = {
                        scope.launch { runCatching { container.api.deleteInvoiceRecurrence(rec.id) }; load() }
                    })
                }
            }
        }
    }
}
