package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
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
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.InvoiceTemplateInfo
import kotlinx.coroutines.launch

@Composable
fun InvoiceTemplatesScreen(
    container: AppContainer,
    onCreate: () -> Unit = {},
    onEdit: (Int) -> Unit = {},
    onBack: (() -> Unit)? = null,
) {
    var items by remember { mutableStateOf<List<InvoiceTemplateInfo>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    suspend fun load() {
        refreshing = true
        error = null
        // A failure keeps the previous items and only sets the error, so the list is never cleared
        // by a failed refresh.
        runCatching {
            container.invoices.invoiceTemplates()
        }.onSuccess {
            items = it
        }.onFailure {
            error = it.localizedMessage ?: "Failed to load templates"
        }
        refreshing = false
    }

    // Keyed on Unit, so the initial load runs once per entry into composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        load()
    }
    ScreenWithOptionalBack("Invoice templates", onBack) {
                if (refreshing) {
                    Text("Loading…")
                } else {
                    Button(onClick = onCreate, modifier = Modifier.fillMaxWidth()) {
                        Text("New invoice template")
                    }
                    // The button is only shown when not refreshing, so this enable flag is always
                    // true here; a second tap cannot start while the loading text replaces it.
                    RefreshButton(enabled = !refreshing) {
                        scope.launch {
                            load()
                        }
                    }
                    error?.let { msg ->
                        Text("Error: $msg")
                    }
                }
                // Items render whether or not a load is running, so the previous list stays
                // visible while refreshing and after a failed load.
                items.forEach { tpl ->
                    val name = tpl.name
                    // Company takes priority over the person's name, with a dash when both are
                    // null.
                    val sender = tpl.senderCompany ?: tpl.senderName ?: "—"
                    val receiver = tpl.receiverCompany ?: tpl.receiverName ?: "—"
                    // Templates without a default currency are shown as GBP.
                    val currency = tpl.defaultCurrency ?: "GBP"
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Text(name, style = MaterialTheme.typography.titleMedium)
                            Text("From: $sender")
                            Text("To: $receiver")
                            Text("Currency: $currency")
                            Button(onClick = { onEdit(tpl.id) }) {
                                Text("Open / Edit")
                            }
                        }
                    }
                }
    }
}
