package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import com.valvinor.finances.nativeapp.data.InvoiceLineDraft
import com.valvinor.finances.nativeapp.ui.components.SectionTitle
import kotlinx.coroutines.launch

/**
 * Edits stay local until Save; a failed load or save leaves the fields as they were and shows the
 * error message.
 */
@Composable fun InvoiceTemplateEditScreen(authStore: AuthStore) {
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    var template by remember { mutableStateOf<InvoiceTemplate?>(null) }
    var defaultDueDays by remember { mutableStateOf("") }
    var defaultPaymentTerms by remember { mutableStateOf("") }
    var defaultTaxRate by remember { mutableStateOf("") }
    var footerNotes by remember { mutableStateOf("") }
    var lines by remember { mutableStateOf(listOf(InvoiceLineDraft())) }

    fun applyTemplate(t: InvoiceTemplate) {
        template = t
        defaultDueDays = t.default_due_days.toString()
        defaultPaymentTerms = t.default_payment_terms
        defaultTaxRate = t.default_tax_rate?.toString().orEmpty()
        footerNotes = t.footer_notes
        // A null or empty line list from the server still yields one blank draft, so the editor
        // always shows at least one line row.
        lines = t.lines?.map {
            InvoiceLineDraft(
                itemId = it.item_id,
                description = it.description,
                qty = it.qty,
                price = it.price,
                taxable = it.taxable
            )
        }?.ifEmpty { listOf(InvoiceLineDraft()) } ?: listOf(InvoiceLineDraft())
    }

    LaunchedEffect(Unit) {
        scope.launch {
            loading = true
            err = null
            authStore.invoiceTemplate().onSuccess { applyTemplate(it) }
                .onFailure { err = it.message }
            loading = false
        }
    }

    fun save() {
        val bid = authStore.tenantState.value.currentBusinessId
        // Without a current business there is nothing to save against, so the call does nothing
        // and shows no error.
        if (bid.isNullOrEmpty()) return
        scope.launch {
            saving = true
            err = null
            // Unparseable due days fall back to 30; an unparseable or empty tax rate is sent as
            // null rather than zero.
            val payload = InvoiceTemplate(
                business_id = bid,
                default_due_days = defaultDueDays.toDoubleOrNull() ?: 30.0,
                default_payment_terms = defaultPaymentTerms,
                default_tax_rate = defaultTaxRate.toDoubleOrNull(),
                footer_notes = footerNotes,
                lines = lines.filter { it.description.isNotBlank() }
                    .mapIndexed { i, l ->
                        com.valvinor.finances.nativeapp.data.InvoiceTemplateLine(
                            item_id = l.itemId,
                            description = l.description,
                            qty = l.qty,
                            price = l.price,
                            taxable = l.taxable,
                            sort_order = i
                        )
                    }
            )
            // On success the server's copy replaces every field, so the editor shows what was
            // stored, including the dropped blank lines and the due-days fallback.
            authStore.saveInvoiceTemplate(bid, payload)
                .onSuccess { applyTemplate(it) }
                .onFailure { err = it.message }
            saving = false
        }
    }

    ScreenContainer {
        ScreenTitle("Invoice Template")
        // Nothing else renders while loading, so the fields never show their empty initial values
        // as if they were real data.
        if (loading) { LoadingRow("Loading template…"); return@ScreenContainer }
        Text(
            "PDF parity is intentional — the backend print pipeline renders this data, and the Viewer build is checked against live web PDFs.",
            style = MaterialTheme.typography.bodySmall,
            color = CopperMuted
        )
        Spacer(Modifier.height(8.dp))
        ErrorText(err)
        // A fixed height gives the LazyColumn bounded constraints inside the container.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().height(620.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item { OutlinedTextField(defaultDueDays, { defaultDueDays = it }, label = { Text("Default due days") }, modifier = Modifier.fillMaxWidth()) }
            item { OutlinedTextField(defaultPaymentTerms, { defaultPaymentTerms = it }, label = { Text("Payment terms") }, modifier = Modifier.fillMaxWidth()) }
            item { OutlinedTextField(defaultTaxRate, { defaultTaxRate = it }, label = { Text("Default tax rate") }, modifier = Modifier.fillMaxWidth()) }
            item { OutlinedTextField(footerNotes, { footerNotes = it }, label = { Text("Footer notes") }, modifier = Modifier.fillMaxWidth()) }
            item {
                Text("Default line items", style = MaterialTheme.typography.labelMedium, color = CopperMuted)
            }
            lines.forEachIndexed { idx, line ->
                item { SectionTitle("Line ${idx + 1}") }
                item {
                    OutlinedTextField(line.description,
                        onValueChange = { newVal ->
                            val m = lines.toMutableList()
                            m[idx] = line.copy(description = newVal)
                            lines = m
                        },
                        label = { Text("Description") },
                        modifier = Modifier.fillMaxWidth())
                }
                item {
                    InvoiceLineFormRow(line = line,
                        onQty = { v -> val m = lines.toMutableList(); m[idx] = line.copy(qty = v); lines = m },
                        onPrice = { v -> val m = lines.toMutableList(); m[idx] = line.copy(price = v); lines = m },
                        onTax = { v -> val m = lines.toMutableList(); m[idx] = line.copy(taxable = v); lines = m },
                        onRemove = {
                            val m = lines.toMutableList()
                            if (m.size > 1) m.removeAt(idx)
                            lines = m
                        }, canRemove = lines.size > 1)
                }
            }
            item {
                OutlinedButton(onClick = { lines = lines + InvoiceLineDraft() }) {
                    Text("+ Add line")
                }
            }
            item { Spacer(Modifier.height(8.dp)) }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { save() }, enabled = !saving,
                        colors = ButtonDefaults.buttonColors(containerColor = CopperPrimary)) {
                        if (saving) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        else Text("Save")
                    }
                    // Discard restores the last loaded or saved template; before a load has
                    // succeeded, template is null and the button does nothing.
                    OutlinedButton(onClick = { val t = template; if (t != null) applyTemplate(t) }) {
                        Text("Discard changes")
                    }
                }
            }
        }
    }
}
