package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.InvoiceLineDraft
import com.valvinor.finances.nativeapp.data.ProductInfo
import com.valvinor.finances.nativeapp.ui.components.ProductPickerField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Item composables of the invoice template edit screen that pick a product line,
// save the template and delete it.
internal fun LazyListScope.productLinePicker(products: MutableState<List<ProductInfo>>, lines: MutableState<List<InvoiceLineDraft>>) {
    item(key = "lpick") { val lp = templateProducts(products)
        // A picked product becomes a new draft line with quantity "1", its description (or name
        // when the description is null) and its unit price as text; lines are appended, never
        // merged, so picking the same product twice adds two lines.
        ProductPickerField("+ Add line from product", lp, onPick = { p ->
            lines.value = templateLines(lines) + InvoiceLineDraft(p.id, p.description ?: p.name, "1", p.unitPrice.toString(), p.taxable)
        })
    }
}

internal fun LazyListScope.saveTemplateButton(scope: CoroutineScope, templateId: Int?, container: AppContainer, onDone: () -> Unit, saving: MutableState<Boolean>, name: MutableState<String>, lines: MutableState<List<InvoiceLineDraft>>, documentTitle: MutableState<String>, numberingPrefix: MutableState<String>, defaultDueDays: MutableState<String>, defaultPaymentTerms: MutableState<String>, defaultTaxRate: MutableState<String>, footerNotes: MutableState<String>, selectedVendorId: MutableState<Int?>, error: MutableState<String?>) {
    // Save stays disabled while a blank template name is entered.
    item("save") {
        // The saving flag is set before the coroutine starts, so the button disables at once and a
        // second tap cannot launch a duplicate save; clearing it is left to saveInvoiceTemplate,
        // which receives the same state.
        Button({ setSaving(saving, true)
            scope.launch {
                saveInvoiceTemplate(
                    templateId,
                    container,
                    onDone,
                    lines,
                    name,
                    documentTitle,
                    numberingPrefix,
                    defaultDueDays,
                    defaultPaymentTerms,
                    defaultTaxRate,
                    footerNotes,
                    selectedVendorId,
                    error,
                    saving
                )
            } }, Modifier.fillMaxWidth(), enabled = !savingOf(saving) && templateName(name).isNotBlank()) { Text(if (savingOf(saving)) "Saving…" else "Save") }
    }
}

internal fun LazyListScope.deleteTemplateButton(scope: CoroutineScope, container: AppContainer, templateId: Int, onDone: () -> Unit, deleting: MutableState<Boolean>, error: MutableState<String?>) {
    // Deleting is flagged before launch so repeated taps while the request runs are ignored;
    // deleteInvoiceTemplate gets the flag and the error state to reset and report.
    item("del_tpl") { TextButton({ setDeleting(deleting, true)
        scope.launch {
            deleteInvoiceTemplate(
                container,
                templateId,
                onDone,
                error,
                deleting
            )
        } }, Modifier.fillMaxWidth(), enabled = !isDeleting(deleting)) { Text(if (isDeleting(deleting)) "Deleting…" else "Delete template") }
    }
}

private fun templateLines(state: MutableState<List<InvoiceLineDraft>>): List<InvoiceLineDraft> = state.value

private fun templateProducts(state: MutableState<List<ProductInfo>>): List<ProductInfo> = state.value

private fun templateName(state: MutableState<String>): String = state.value

private fun setDeleting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isDeleting(state: MutableState<Boolean>): Boolean = state.value
