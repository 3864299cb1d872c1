package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
    var name by remember { mutableStateOf("") }
    var documentTitle by remember { mutableStateOf("Invoice") }
    var numberingPrefix by remember { mutableStateOf("INV") }
    // Numeric fields are held as text for editing. A template's due days and tax rate are turned
    // into strings on load, e.g. 30 becomes "30".
    var defaultDueDays by remember { mutableStateOf("30") }
    var defaultPaymentTerms by remember { mutableStateOf("") }
    var defaultTaxRate by remember { mutableStateOf("0") }
    var footerNotes by remember { mutableStateOf("") }
    var customers by remember { mutableStateOf<List<CustomerInfo>>(emptyList()) }
    var products by remember { mutableStateOf<List<ProductInfo>>(emptyList()) }
    var selectedVendorId by remember { mutableStateOf<Int?>(null) }
    var vendorMenu by remember { mutableStateOf(false) }
    var lines by remember { mutableStateOf<List<InvoiceLineDraft>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on templateId, so switching to another template cancels this load and runs it again.
    // Customers and products are fetched before the template, so the pickers are filled even when
    // templateId is null or no match is found.
    LaunchedEffect(templateId) {
        customers = container.api.customers()
        products = container.api.products()
        if (templateId != null) {
            // The template is located by scanning the full detailed list for a matching id. When
            // none matches, every field keeps its create-mode default.
            val tpl = container.api.invoiceTemplatesDetailed().find { it.id == templateId }
            if (tpl != null) {
                name = tpl.name
                // A missing title falls back to "Invoice", the same value a new template starts
                // with.
                documentTitle = tpl.documentTitle ?: "Invoice"
                numberingPrefix = tpl.numberingPrefix
                defaultDueDays = tpl.defaultDueDays.toString()
                defaultPaymentTerms = tpl.defaultPaymentTerms.orEmpty()
                defaultTaxRate = tpl.defaultTaxRate.toString()
                footerNotes = tpl.footerNotes.orEmpty()
                selectedVendorId = tpl.defaultVendorId
                // Every loaded line is given isTaxExempt = true, whatever the stored line carries;
                // quantity and unit price become strings.
                lines = tpl.lines.map {
                    InvoiceLineDraft(
                        itemId = it.itemId,
                        description = it.description,
                        quantity = it.quantity.toString(),
                        unitPrice = it.unitPrice.toString(),
                        isTaxExempt = true,
                    )
                }
            }
        }
    }

    // A null templateId means create mode, and any non-null value means edit.
    val title = if (templateId == null) "Create template" else "Edit template"

    ScreenWithOptionalBack(title, onBack) {
        InvoiceTemplateEditContent(
            scope, templateId, container, onDone, error, name, vendorMenu, customers,
            selectedVendorId, documentTitle, numberingPrefix, defaultDueDays, defaultPaymentTerms,
            defaultTaxRate, footerNotes, lines, products, saving, deleting,
        )
    }
}
