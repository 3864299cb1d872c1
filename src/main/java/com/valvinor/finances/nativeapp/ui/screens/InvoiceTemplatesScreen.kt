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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.InvoiceTemplateInfo

@Composable
fun InvoiceTemplatesScreen(
    container: AppContainer,
    onCreate: () -> Unit = {},
    onEdit: (Int) -> Unit = {},
    onBack: (() -> Unit)? = null,
) {
    val items = remember { mutableStateOf<List<InvoiceTemplateInfo>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the initial load runs once per entry into composition, not on
    // recomposition. A failure keeps the previous items and only sets the error.
    LaunchedEffect(Unit) {
        refreshInvoiceTemplates(container, refreshing, error, items)
    }
    ScreenWithOptionalBack("Invoice templates", onBack) {
        InvoiceTemplatesContent(scope, container, onCreate, onEdit, refreshing, error, items)
    }
}

/** One template of the list: its name, default customer and terms, with an edit button. */
@Composable
internal fun InvoiceTemplateCard(tpl: InvoiceTemplateInfo, onEdit: () -> Unit) {
    val name = tpl.name
    // A template without a default customer shows a dash.
    val receiver = tpl.defaultVendorName ?: "—"
    val terms = tpl.defaultPaymentTerms ?: "Due in ${tpl.defaultDueDays} days"
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(name, style = MaterialTheme.typography.titleMedium)
            Text("To: $receiver")
            Text("Terms: $terms · ${tpl.lines.size} lines")
            Button(onClick = onEdit) {
                Text("Open / Edit")
            }
        }
    }
}
