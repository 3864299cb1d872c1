/*
 * Composable screen for creating or editing an invoice template. It keeps every form field as
 * remembered state and fills that state from the API inside a LaunchedEffect. It then hands the
 * state holders, the coroutine scope and the save and delete flags to InvoiceTemplateEditContent,
 * wrapped in ScreenWithOptionalBack.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.CustomerInfo
import com.valvinor.finances.nativeapp.data.InvoiceLineDraft
import com.valvinor.finances.nativeapp.data.ProductInfo

@Composable
fun InvoiceTemplateEditScreen(
    container: AppContainer,
    templateId: Int?,
    onDone: () -> Unit,
    onBack: (() -> Unit)? = null,
) {
    // These start values are the form for a new template. When editing, the load overwrites them,
    // so the defaults show until it finishes.
    val name = remember { mutableStateOf("") }
    val documentTitle = remember { mutableStateOf("Invoice") }
    val numberingPrefix = remember { mutableStateOf("INV") }
    // Numeric fields are held as text for editing, so a due-day count of 30 is stored as "30".
    val defaultDueDays = remember { mutableStateOf("30") }
    val defaultPaymentTerms = remember { mutableStateOf("") }
    val defaultTaxRate = remember { mutableStateOf("0") }
    val footerNotes = remember { mutableStateOf("") }
    val customers = remember { mutableStateOf<List<CustomerInfo>>(emptyList()) }
    val products = remember { mutableStateOf<List<ProductInfo>>(emptyList()) }
    // Null means no default vendor is set. When editing, it takes the template's defaultVendorId.
    val selectedVendorId = remember { mutableStateOf<Int?>(null) }
    val vendorMenu = remember { mutableStateOf(false) }
    val lines = remember { mutableStateOf<List<InvoiceLineDraft>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on templateId, so the load runs again whenever the id changes.
    LaunchedEffect(templateId) {
        try {
            // Customers and then products are fetched one after the other. If either call throws,
            // everything after it is skipped and the error text is set.
            customers.value = container.api.customers()
            products.value = container.api.products()
            if (templateId != null) {
                // All detailed templates are fetched and searched by id. If none matches, the
                // fields keep their defaults and no error is shown.
                val tpl = container.api.invoiceTemplatesDetailed().find { it.id == templateId }
                if (tpl != null) {
                    name.value = tpl.name
                    // A null title falls back to "Invoice", the same default a new template uses.
                    documentTitle.value = tpl.documentTitle ?: "Invoice"
                    numberingPrefix.value = tpl.numberingPrefix
                    defaultDueDays.value = tpl.defaultDueDays.toString()
                    defaultPaymentTerms.value = tpl.defaultPaymentTerms.orEmpty()
                    defaultTaxRate.value = tpl.defaultTaxRate.toString()
                    footerNotes.value = tpl.footerNotes.orEmpty()
                    selectedVendorId.value = tpl.defaultVendorId
                    // Template lines carry no tax flag, so every loaded line is given taxable = false;
                    // quantity and unit price become strings.
                    lines.value = tpl.lines.map {
                        InvoiceLineDraft(
                            itemId = it.itemId,
                            description = it.description,
                            qty = it.quantity.toString(),
                            price = it.unitPrice.toString(),
                            taxable = false,
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // An exception with no message still shows "Load failed".
            error.value = e.message ?: "Load failed"
        }
    }

    val title = if (templateId == null) "Create template" else "Edit template"

    ScreenWithOptionalBack(title, onBack) {
        // The arguments are positional, so their order must match InvoiceTemplateEditContent's
        // parameters. Passing the state holders lets the content read and write this same state.
        InvoiceTemplateEditContent(
            scope, templateId, container, onDone, error, name, vendorMenu, customers,
            selectedVendorId, documentTitle, numberingPrefix, defaultDueDays, defaultPaymentTerms,
            defaultTaxRate, footerNotes, lines, products, saving, deleting,
        )
    }
}
