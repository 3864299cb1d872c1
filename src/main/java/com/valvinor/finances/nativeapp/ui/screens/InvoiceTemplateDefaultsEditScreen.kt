/*
 * Edits the defaults of one invoice template. On first composition it fetches the template list,
 * takes the first entry and copies its fields into editable text state, along with a list of
 * default line drafts. Save sends the edited values back to the API, together with the template's
 * unchanged name, title, numbering prefix and vendor. It then reloads the template by id and
 * applies it again, so the form shows what was stored. The drafts live in linesState so that the
 * row helpers can write into the same list the screen reads.
 */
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
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.InvoiceLineDraft
import com.valvinor.finances.nativeapp.data.InvoiceTemplateInfo
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.SectionTitle
import kotlinx.coroutines.launch

@Composable fun InvoiceTemplateEditScreen(container: AppContainer) {
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    var template by remember { mutableStateOf<InvoiceTemplateInfo?>(null) }
    var defaultDueDays by remember { mutableStateOf("") }
    var defaultPaymentTerms by remember { mutableStateOf("") }
    var defaultTaxRate by remember { mutableStateOf("") }
    var footerNotes by remember { mutableStateOf("") }
    // Kept as a State object rather than only a delegate, because InvoiceLineItem and
    // LineActionsItem receive it and update the list through it. It starts with one blank draft
    // whose quantity is "1" and price is "0".
    val linesState = remember { mutableStateOf(listOf(InvoiceLineDraft(null, "", "1", "0"))) }
    var lines by linesState

    // Overwrites every editable field from t and drops unsaved edits; the initial load, a
    // successful save and Discard all call it. Numbers become text with toString, so a tax rate of
    // 0.0 shows as "0.0", and null terms or notes become empty strings.
    fun applyTemplate(t: InvoiceTemplateInfo) {
        template = t
        defaultDueDays = t.defaultDueDays.toString()
        defaultPaymentTerms = t.defaultPaymentTerms.orEmpty()
        defaultTaxRate = t.defaultTaxRate.toString()
        footerNotes = t.footerNotes.orEmpty()
        // A null line list and an empty one both fall back to a single blank draft, so the editor
        // always shows at least one row. Every loaded line is marked taxable = false whatever the
        // template held.
        lines = t.lines?.map {
            InvoiceLineDraft(
                itemId = it.itemId,
                description = it.description,
                qty = it.quantity.toString(),
                price = it.unitPrice.toString(),
                taxable = false
            )
        }?.ifEmpty { listOf(InvoiceLineDraft(null, "", "1", "0")) } ?: listOf(InvoiceLineDraft(null, "", "1", "0"))
    }

    LaunchedEffect(Unit) {
        scope.launch {
            loading = true
            err = null
            // Only the first template returned is edited. An empty list makes first() throw, and
            // that exception is caught and its message shown as the error.
            runCatching { container.api.invoiceTemplatesDetailed().first() }.onSuccess { applyTemplate(it) }
                .onFailure { err = it.message }
            loading = false
        }
    }

    fun save() {
        val templateId = template?.id
        // Without a current template there is nothing to save against, so the call does nothing
        // and shows no error.
        if (templateId == null) return
        val t = template ?: return
        scope.launch {
            saving = true
            err = null
            // Unparseable text falls back: due days go out as 30 and the tax rate as null. Only
            // drafts with a non-blank description are sent, so a blank placeholder row is dropped
            // rather than saved.
            val payload = runCatching { container.api.updateInvoiceTemplate(
                templateId = templateId,
                name = t.name,
                documentTitle = t.documentTitle,
                numberingPrefix = t.numberingPrefix,
                vendorId = t.defaultVendorId,
                defaultDueDays = defaultDueDays.toIntOrNull() ?: 30,
                defaultPaymentTerms = defaultPaymentTerms,
                defaultTaxRate = defaultTaxRate.toDoubleOrNull(),
                footerNotes = footerNotes,
                lines = lines.filter { it.description.isNotBlank() }
                    .mapIndexed { i, l ->
                        com.valvinor.finances.nativeapp.data.InvoiceLineDraft(
                            itemId = l.itemId,
                            description = l.description,
                            qty = l.qty,
                            price = l.price,
                            taxable = l.taxable,
                        )
                    }
            ) }
            // mapCatching runs the reload only when the update succeeded, so a failure in either
            // step reaches the same onFailure. If no template with this id is listed, first throws
            // and that also becomes the error message.
            payload.mapCatching { container.api.invoiceTemplatesDetailed().first { it.id == templateId } }
                .onSuccess { applyTemplate(it) }
                .onFailure { err = it.message }
            // Reset after success and failure alike, which enables the Save button again.
            saving = false
        }
    }

    ScreenWithOptionalBack("Invoice Template") {
        // While loading, only this text is composed and none of the form is.
        if (loading) { Text("Loading template…"); return@ScreenWithOptionalBack }
        Text(
            "PDF parity is intentional — the backend print pipeline renders this data, and the Viewer build is checked against live web PDFs.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(8.dp))
        ErrorText(err)
        // The fixed 620dp height makes the list scroll inside that area instead of growing with
        // the number of lines.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().height(620.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item { OutlinedTextField(defaultDueDays, { defaultDueDays = it }, label = { Text("Default due days") }, modifier = Modifier.fillMaxWidth()) }
            item { OutlinedTextField(defaultPaymentTerms, { defaultPaymentTerms = it }, label = { Text("Payment terms") }, modifier = Modifier.fillMaxWidth()) }
            item { OutlinedTextField(defaultTaxRate, { defaultTaxRate = it }, label = { Text("Default tax rate") }, modifier = Modifier.fillMaxWidth()) }
            item { OutlinedTextField(footerNotes, { footerNotes = it }, label = { Text("Footer notes") }, modifier = Modifier.fillMaxWidth()) }
            item {
                Text("Default line items", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Each draft adds three list items: a header, its description field, and the row
            // editor. A description edit copies the list and replaces entry idx, then assigns the
            // new list so that the state changes.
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
                    InvoiceLineItem(line, idx, linesState)
                    // The actions row is composed only while more than one line exists, so a lone
                    // line never shows it.
                    if (lines.size > 1) LineActionsItem(idx, linesState)
                }
            }
            item {
                // New lines use the same blank defaults as the initial state: quantity "1" and
                // price "0".
                OutlinedButton(onClick = { lines = lines + InvoiceLineDraft(null, "", "1", "0") }) {
                    Text("+ Add line")
                }
            }
            item { Spacer(Modifier.height(8.dp)) }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Disabled while a save runs, so a second update cannot start; a spinner
                    // replaces the label meanwhile.
                    Button(onClick = { save() }, enabled = !saving,
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)) {
                        if (saving) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        else Text("Save")
                    }
                    // Does nothing until a template has loaded; otherwise it restores the last
                    // loaded or saved values.
                    OutlinedButton(onClick = { val t = template; if (t != null) applyTemplate(t) }) {
                        Text("Discard changes")
                    }
                }
            }
        }
    }
}
