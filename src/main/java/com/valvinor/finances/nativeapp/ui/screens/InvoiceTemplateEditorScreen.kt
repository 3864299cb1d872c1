/*
 * Builds the Compose screens for editing an invoice template: header fields, a default vendor
 * chosen from the customer list, line items and a running total. InvoiceTemplateEditorScreen keeps
 * every field in its own remembered state and loads customers, products and the template through
 * container.api. Edits replace that state, and Save or Delete calls the API in a coroutine and
 * then onDone. InvoiceTemplateEditContent draws the same form from state holders its caller passes
 * in, and hands most rows to helpers. invoiceLineItems adds the line editor to any lazy list, and
 * OutlinedField is the shared text field they all use.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.CustomerInfo
import com.valvinor.finances.nativeapp.data.InvoiceLineDraft
import com.valvinor.finances.nativeapp.data.ProductInfo
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Editor for an invoice template: header fields, vendor choice and line items.
@Composable
fun InvoiceTemplateEditorScreen(container: AppContainer, templateId: Int?, onBack: () -> Unit, onDone: () -> Unit) {
    // This scope is tied to the screen's composition, so a save or delete still running is
    // cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var customers by remember { mutableStateOf<List<CustomerInfo>>(emptyList()) }
    var selectedVendorId by remember { mutableStateOf<Int?>(null) }
    var vendorMenu by remember { mutableStateOf(false) }
    // "Invoice" is the fallback title in three places: the initial state, loading a template with
    // no title, and saving with a blank title.
    var documentTitle by remember { mutableStateOf("Invoice") }
    var numberingPrefix by remember { mutableStateOf("") }
    // The numeric fields are held as raw text so any input can be typed. They are parsed only at
    // save, so "7x" is sent as null.
    var defaultDueDays by remember { mutableStateOf("") }
    var defaultPaymentTerms by remember { mutableStateOf("") }
    var defaultTaxRate by remember { mutableStateOf("") }
    var footerNotes by remember { mutableStateOf("") }
    // Every edit assigns a new list rather than changing one in place, which is what lets Compose
    // see the change.
    var lines by remember { mutableStateOf<List<InvoiceLineDraft>>(emptyList()) }
    var products by remember { mutableStateOf<List<ProductInfo>>(emptyList()) }
    // An empty string means no error. Save and Delete clear it before they try again.
    var error by remember { mutableStateOf("") }
    // While true, the Save button is disabled, so a second tap can't start a second request.
    var saving by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }

    // Keyed on templateId, this reruns if the id changes and cancels any load still running. The
    // three fetches run in order, so if customers fails, products and the template are never asked
    // for. The fields keep their current values and only the error is set.
    LaunchedEffect(templateId) {
        try {
            customers = container.api.customers()
            products = container.api.products()
            // The detailed list is fetched in full and searched by id. A null id, or an id that
            // isn't there, leaves t null, so every field below falls back to blank and the title
            // to "Invoice".
            val t = templateId?.let { id -> container.api.invoiceTemplatesDetailed().find { it.id == id } }
            name = t?.name.orEmpty()
            documentTitle = t?.documentTitle ?: "Invoice"
            numberingPrefix = t?.numberingPrefix.orEmpty()
            // A missing number becomes "" through orEmpty, so the field shows empty rather than
            // the text "null".
            defaultDueDays = t?.defaultDueDays?.toString().orEmpty()
            defaultPaymentTerms = t?.defaultPaymentTerms.orEmpty()
            defaultTaxRate = t?.defaultTaxRate?.toString().orEmpty()
            footerNotes = t?.footerNotes.orEmpty()
            selectedVendorId = t?.defaultVendorId
            // Saved lines become editable drafts, with quantity and unit price turned into their
            // toString text and a null description into "".
            lines = (t?.lines ?: emptyList()).map { line ->
                InvoiceLineDraft(
                    qty = line.quantity.toString(),
                    price = line.unitPrice.toString(),
                    itemId = line.itemId,
                    description = line.description.orEmpty(),
                )
            }
        } catch (e: Exception) {
            // An exception with no message still shows a message here.
            error = e.message ?: "Load failed"
        }
    }

    // RefreshList is given a fixed false and an empty handler, so a refresh gesture changes no
    // state on this screen.
    RefreshList(
        refreshing = false,
        onRefresh = {},
    ) {
        item {
            ErrorText(error)
        }
        item {
            OutlinedField(name, { name = it }, "Template name")
        }
        item {
            Box(modifier = Modifier.fillMaxWidth()) {
                Button(
                    onClick = { vendorMenu = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp),
                    colors = ButtonDefaults.outlinedButtonColors(),
                ) {
                    // The label is the name of the customer whose id matches selectedVendorId. The
                    // placeholder shows when the id is null, and also when no loaded customer has
                    // that id, for example after a failed load.
                    Text(
                        customers.firstOrNull { it.id == selectedVendorId }?.name
                            ?: "Vendor (your firm — default)",
                        textAlign = TextAlign.Start,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The first entry sets the choice back to null, and each customer then gets its
                // own entry. Every choice also closes the menu.
                DropdownMenu(expanded = vendorMenu, onDismissRequest = { vendorMenu = false }) {
                    DropdownMenuItem(
                        text = { Text("Always use your vendor profile") },
                        onClick = { selectedVendorId = null; vendorMenu = false },
                    )
                    customers.forEach { vc ->
                        DropdownMenuItem(
                            text = { Text(vc.name) },
                            onClick = {
                                selectedVendorId = vc.id
                                vendorMenu = false
                            },
                        )
                    }
                }
            }
        }
        item {
            OutlinedField(documentTitle, { documentTitle = it }, "Document title (Invoice / Estimate / …)")
        }
        item {
            OutlinedField(numberingPrefix, { numberingPrefix = it }, "Numbering prefix (e.g. INV-)")
        }
        item {
            OutlinedField(defaultDueDays, { defaultDueDays = it }, "Default due days after create date")
        }
        item {
            OutlinedField(defaultPaymentTerms, { defaultPaymentTerms = it }, "Default payment terms")
        }
        item {
            OutlinedField(defaultTaxRate, { defaultTaxRate = it }, "Default tax rate %")
        }
        item {
            OutlinedField(footerNotes, { footerNotes = it }, "Footer / notes", singleLine = false)
        }
        item { Text("Lines", style = MaterialTheme.typography.titleMedium) }

        // Each line is split into several list items: header, text fields, remove and product choice.
        lines.forEachIndexed { i, line ->
            item {
                // Lines are numbered from 1 for display, while i stays 0-based for editing.
                Text("Line ${i + 1}", style = MaterialTheme.typography.labelMedium)
            }
            item {
                OutlinedField(line.description, { v ->
                    lines = lines.mapIndexed { j, other -> if (j == i) other.copy(description = v) else other }
                }, "Description")
            }
            item {
                OutlinedField(line.qty, { v ->
                    lines = lines.mapIndexed { j, other -> if (j == i) other.copy(qty = v) else other }
                }, "Quantity")
                OutlinedField(line.price, { v ->
                    lines = lines.mapIndexed { j, other -> if (j == i) other.copy(price = v) else other }
                }, "Rate")
            }
            item {
                Button(onClick = { lines = lines.filterIndexed { j, _ -> j != i } }) {
                    Text("Remove line")
                }
            }
            item {
                // The open flag lives inside this list item's composition, so each line has its
                // own product menu.
                var productMenu by remember { mutableStateOf(false) }
                Box(modifier = Modifier.fillMaxWidth()) {
                    Button(
                        onClick = { productMenu = true },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.outlinedButtonColors(),
                    ) {
                        // The label reads lines[i] from the current list. It shows the matching
                        // product's name, else a nonblank description, else "Pick product".
                        Text(
                            products.firstOrNull { it.id == lines[i].itemId }?.name
                                ?: lines[i].description.ifBlank { "Pick product" },
                            textAlign = TextAlign.Start,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    DropdownMenu(expanded = productMenu, onDismissRequest = { productMenu = false }) {
                        products.forEach { p ->
                            DropdownMenuItem(
                                text = { Text(p.name) },
                                onClick = {
                                    lines = lines.mapIndexed { j, other ->
                                        if (j == i) {
                                            // Picking a product sets its id and overwrites the
                                            // rate with the catalog unit price as text.
                                            // Description and quantity stay as they were.
                                            other.copy(itemId = p.id, price = p.unitPrice.toString())
                                        } else {
                                            other
                                        }
                                    }
                                    productMenu = false
                                },
                            )
                        }
                    }
                }
            }
        }
        item {
            // At save, a line counts only if it has a product id or a nonblank description.
            TextButton(onClick = { lines = lines + InvoiceLineDraft(null, "", "1", "0") }) { Text("Add line") }
        }
        item {
            // The rate typed on the line counts, as it is what the save sends (picking a product
            // fills it with the catalog rate). Unparsable numbers count as 0. For example,
            // quantity "2" at rate "20" gives 40.0; quantity "abc" gives 0.
            val total = lines.sumOf { line ->
                val rate = line.price.toDoubleOrNull() ?: 0.0
                (line.qty.toDoubleOrNull() ?: 0.0) * rate
            }
            // String.format uses the default locale, so 40.0 shows as "40.00", or as "40,00" where
            // a comma is the decimal separator.
            Text("Total: ${"%.2f".format(total)}")
        }
        item {
            Button(enabled = !saving, onClick = {
                error = ""
                when {
                    // A name of only spaces counts as blank, so no request is sent and only the
                    // error text changes.
                    name.isBlank() -> error = "Template name is required"
                    else -> {
                        // The flag is set before launching, so the button disables at once rather
                        // than after the coroutine starts.
                        saving = true
                        scope.launch {
                            try {
                                // Blank optional text is sent as null and unparsable numbers as
                                // null or 0.0. Lines with neither a product id nor a product name
                                // are dropped.
                                if (templateId == null) container.api.createInvoiceTemplate(
                                    name = name,
                                    documentTitle = documentTitle.ifBlank { "Invoice" },
                                    numberingPrefix = numberingPrefix.takeIf { it.isNotBlank() },
                                    defaultDueDays = defaultDueDays.toIntOrNull(),
                                    defaultPaymentTerms = defaultPaymentTerms.takeIf { it.isNotBlank() },
                                    defaultTaxRate = defaultTaxRate.toDoubleOrNull(),
                                    footerNotes = footerNotes.takeIf { it.isNotBlank() },
                                    vendorId = selectedVendorId,
                                    lines = lines.filter { it.itemId != null || it.description.isNotBlank() },
                                ) else container.api.updateInvoiceTemplate(
                                    templateId = templateId,
                                    name = name,
                                    documentTitle = documentTitle.ifBlank { "Invoice" },
                                    numberingPrefix = numberingPrefix.takeIf { it.isNotBlank() },
                                    defaultDueDays = defaultDueDays.toIntOrNull(),
                                    defaultPaymentTerms = defaultPaymentTerms.takeIf { it.isNotBlank() },
                                    defaultTaxRate = defaultTaxRate.toDoubleOrNull(),
                                    footerNotes = footerNotes.takeIf { it.isNotBlank() },
                                    vendorId = selectedVendorId,
                                    lines = lines.filter { it.itemId != null || it.description.isNotBlank() },
                                )
                                // onDone is reached only when the create or update call returns
                                // without throwing.
                                onDone()
                            } catch (e: Exception) {
                                error = e.message ?: "Save failed"
                            } finally {
                                // This runs on both success and failure, so the button comes back
                                // even after an error.
                                saving = false
                            }
                        }
                    }
                }
            }) { Text(if (saving) "Saving…" else "Save") }
        }
        // A template that has not been saved has no id, so it has no delete row.
        if (templateId != null) {
            item {
                // Delete has no confirmation step: one tap sends the request.
                TextButton(enabled = !deleting, onClick = {
                    error = ""
                    deleting = true
                    scope.launch {
                        try {
                            // On failure the screen stays, and the message is shown in the error
                            // item at the top.
                            container.api.deleteInvoiceTemplate(templateId)
                            onDone()
                        } catch (e: Exception) {
                            error = e.message ?: "Delete failed"
                        } finally {
                            deleting = false
                        }
                    }
                }) { Text(if (deleting) "Deleting…" else "Delete template") }
            }
        }
    }
}

// Editor body of an invoice template: header fields, default customer and line items. Every value
// lives in the caller's state (InvoiceTemplateEditScreen), which loads it.
@Composable
internal fun InvoiceTemplateEditContent(
    scope: CoroutineScope,
    templateId: Int?,
    container: AppContainer,
    onDone: () -> Unit,
    error: MutableState<String?>,
    name: MutableState<String>,
    vendorMenu: MutableState<Boolean>,
    customers: MutableState<List<CustomerInfo>>,
    selectedVendorId: MutableState<Int?>,
    documentTitle: MutableState<String>,
    numberingPrefix: MutableState<String>,
    defaultDueDays: MutableState<String>,
    defaultPaymentTerms: MutableState<String>,
    defaultTaxRate: MutableState<String>,
    footerNotes: MutableState<String>,
    lines: MutableState<List<InvoiceLineDraft>>,
    products: MutableState<List<ProductInfo>>,
    saving: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
) {
    // Values are read through .value inside the list, so each recomposition shows whatever the
    // caller's state holds now.
    RefreshList(
        refreshing = false,
        onRefresh = {},
    ) {
        item {
            // Unlike the other screen, this error state is a nullable String.
            ErrorText(error.value)
        }
        // These four fields get the state holders themselves rather than values, so the helpers
        // can write straight into the caller's state.
        item { NameField(name) }
        item { VendorField(vendorMenu, customers, selectedVendorId) }
        item { DocumentTitleField(documentTitle) }
        item { NumberingPrefixField(numberingPrefix) }
        item {
            OutlinedField(defaultDueDays.value, { defaultDueDays.value = it }, "Default due days after create date")
        }
        item {
            OutlinedField(defaultPaymentTerms.value, { defaultPaymentTerms.value = it }, "Default payment terms")
        }
        item {
            OutlinedField(defaultTaxRate.value, { defaultTaxRate.value = it }, "Default tax rate %")
        }
        item {
            OutlinedField(footerNotes.value, { footerNotes.value = it }, "Footer / notes", singleLine = false)
        }
        item { Text("Lines", style = MaterialTheme.typography.titleMedium) }
        // The line rows are added as items of this same list rather than as a nested list.
        invoiceLineItems(lines, products)
        item {
            // Unparsable numbers count as 0. For example, quantity "2" at price "15" gives 30.0;
            // quantity "abc" gives 0.
            val total = lines.value.sumOf { line ->
                val rate = line.price.toDoubleOrNull() ?: 0.0
                (line.qty.toDoubleOrNull() ?: 0.0) * rate
            }
            Text("Total: ${"%.2f".format(total)}")
        }
        // The save row gets every field's holder, plus error and saving, rather than copies of
        // their values.
        saveTemplateButton(
            scope, templateId, container, onDone, saving, name, lines, documentTitle, numberingPrefix,
            defaultDueDays, defaultPaymentTerms, defaultTaxRate, footerNotes, selectedVendorId, error,
        )
        // Only an existing template gets the delete row.
        if (templateId != null) {
            deleteTemplateButton(scope, container, templateId, onDone, deleting, error)
        }
    }
}

/**
 * The line editor shared by the template and invoice forms: per line its description, quantity and
 * price, remove and fill-from-product rows; then "Add line" and "+ Add line from product".
 */
internal fun LazyListScope.invoiceLineItems(
    lines: MutableState<List<InvoiceLineDraft>>,
    products: MutableState<List<ProductInfo>>,
) {
    // Each line is split into several list items: header, text fields, remove and product choice.
    lines.value.forEachIndexed { i, line ->
        item {
            // The header number is i + 1, while i is the 0-based index the other rows use for
            // edits.
            Text("Line ${i + 1}", style = MaterialTheme.typography.labelMedium)
        }
        item {
            // line was captured when the list was built, but the edit maps over lines.value at the
            // time of the event, so it starts from the latest list.
            OutlinedField(line.description, { v ->
                lines.value = lines.value.mapIndexed { j, other -> if (j == i) other.copy(description = v) else other }
            }, "Description")
        }
        // The helpers for quantity and price, actions and product choice each get the index i and
        // the shared lines holder, not a copy of the line.
        item { InvoiceLineItem(line, i, lines) }
        item { LineActionsItem(i, lines) }
        item { ProductPickerItem(i, products, lines) }
    }
    // Add line and the product picker come after all the lines, so they stay at the bottom as
    // lines are added.
    item { AddLineItem(lines) }
    productLinePicker(products, lines)
}

/**
 * Wraps OutlinedTextField at full width with the label drawn as Text. It is single-line by
 * default, and only the footer field passes false to allow several lines.
 */
@Composable
private fun OutlinedField(value: String, onValueChange: (String) -> Unit, label: String, singleLine: Boolean = true) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = singleLine,
        modifier = Modifier.fillMaxWidth(),
    )
}
