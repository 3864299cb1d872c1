package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.CustomerInfo
import com.valvinor.finances.nativeapp.data.InvoiceLineDraft
import com.valvinor.finances.nativeapp.data.ProductInfo
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import kotlinx.coroutines.CoroutineScope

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
    // Pull-to-refresh is a no-op here and the indicator never shows.
    RefreshList(
        refreshing = false,
        onRefresh = {},
    ) {
        item {
            ErrorText(error.value)
        }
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
        invoiceLineItems(lines, products)
        item {
            // Unparsable numbers count as 0. For example, quantity "2" at price "15" gives 30.0;
            // quantity "abc" gives 0.
            val total = lines.value.sumOf { line ->
                val rate = line.price.toDoubleOrNull() ?: 0.0
                (line.qty.toDoubleOrNull() ?: 0.0) * rate
            }
            // The total is rounded to two decimals and uses the device's default locale for
            // formatting.
            Text("Total: ${"%.2f".format(total)}")
        }
        saveTemplateButton(
            scope, templateId, container, onDone, saving, name, lines, documentTitle, numberingPrefix,
            defaultDueDays, defaultPaymentTerms, defaultTaxRate, footerNotes, selectedVendorId, error,
        )
        // Delete is offered only for a template that already has an id.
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
            Text("Line ${i + 1}", style = MaterialTheme.typography.labelMedium)
        }
        item {
            // Every edit rebuilds the whole list with a copy of line i, so state updates stay
            // immutable and recomposition picks them up.
            OutlinedField(line.description, { v ->
                lines.value = lines.value.mapIndexed { j, other -> if (j == i) other.copy(description = v) else other }
            }, "Description")
        }
        item { InvoiceLineItem(line, i, lines) }
        item { LineActionsItem(i, lines) }
        item { ProductPickerItem(i, products, lines) }
    }
    item { AddLineItem(lines) }
    productLinePicker(products, lines)
}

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
