package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.CustomerInfo
import com.valvinor.finances.nativeapp.data.InvoiceLineDraft
import com.valvinor.finances.nativeapp.data.InvoiceTemplateItem
import com.valvinor.finances.nativeapp.data.InvoiceTemplateRequest
import com.valvinor.finances.nativeapp.data.ProductInfo
import com.valvinor.finances.nativeapp.data.TaxMode
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import kotlinx.coroutines.launch

// Editor for an invoice template: header fields, vendor choice and line items.
@Composable
fun InvoiceTemplateEditScreen(container: AppContainer, templateId: Int?, onBack: () -> Unit, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var customers by remember { mutableStateOf<List<CustomerInfo>>(emptyList()) }
    var selectedVendorId by remember { mutableStateOf<Int?>(null) }
    var vendorMenu by remember { mutableStateOf(false) }
    var documentTitle by remember { mutableStateOf("Invoice") }
    var numberingPrefix by remember { mutableStateOf("") }
    var defaultDueDays by remember { mutableStateOf("") }
    var defaultPaymentTerms by remember { mutableStateOf("") }
    var defaultTaxRate by remember { mutableStateOf("") }
    var footerNotes by remember { mutableStateOf("") }
    var lines by remember { mutableStateOf<List<InvoiceLineDraft>>(emptyList()) }
    var products by remember { mutableStateOf<List<ProductInfo>>(emptyList()) }
    var error by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }

    LaunchedEffect(templateId) {
        try {
            // Customers and products load before the template. If any call throws, the later
            // assignments are skipped and only the error message is shown.
            customers = container.api.customers()
            products = container.api.products()
            // A null templateId means a new template, so every field below falls back to its empty
            // or "Invoice" default.
            val t = templateId?.let { container.api.invoiceTemplate(it) }
            name = t?.name.orEmpty()
            documentTitle = t?.documentTitle ?: "Invoice"
            numberingPrefix = t?.numberingPrefix.orEmpty()
            defaultDueDays = t?.defaultDueDays?.toString().orEmpty()
            defaultPaymentTerms = t?.defaultPaymentTerms.orEmpty()
            defaultTaxRate = t?.defaultTaxRate?.toString().orEmpty()
            footerNotes = t?.footerNotes.orEmpty()
            selectedVendorId = t?.vendorCustomerId
            // The vendor id is copied into a local val so the mapping lambda reads one fixed
            // value.
            val linked = selectedVendorId
            lines = (t?.items ?: emptyList()).map { line ->
                val squareFootage = if (linked != null) false else line.calculateByAreaSize
                // A zero area becomes an empty field rather than "0.0". For example, 0.0 gives ""
                // and 12.5 gives "12.5". The manual flag below is set only when this string is
                // non-empty.
                val area = if (squareFootage) line.taxableArea.takeIf { it != 0.0 }?.toString().orEmpty() else ""
                InvoiceLineDraft(
                    productName = line.productName,
                    quantity = line.quantity.toString(),
                    rate = line.rate.toString(),
                    productId = line.productId?.toString().orEmpty(),
                    description = line.description.orEmpty(),
                    date = line.date?.take(10).orEmpty(),
                    calculateByAreaSize = squareFootage,
                    areaQuantity = area,
                    areaQuantityManual = squareFootage && area.isNotEmpty(),
                )
            }
        } catch (e: Exception) {
            // The error is shown in the list's first item. Lists and fields assigned before the
            // failure keep their loaded values.
            error = e.message ?: "Load failed"
        }
    }

    // Pull-to-refresh is a no-op here and the indicator never shows.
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
                    // If the selected id is not among the loaded customers, the default vendor
                    // label is shown even though the id is still kept for saving.
                    Text(
                        customers.firstOrNull { it.id == selectedVendorId }?.name
                            ?: "Vendor (your firm — default)",
                        textAlign = TextAlign.Start,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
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
                Text("Line ${i + 1}", style = MaterialTheme.typography.labelMedium)
            }
            item {
                // Every edit rebuilds the whole list with a copy of line i, so state updates stay
                // immutable and recomposition picks them up.
                OutlinedField(line.description, { v ->
                    lines = lines.mapIndexed { j, other -> if (j == i) other.copy(description = v) else other }
                }, "Description")
            }
            item {
                OutlinedField(line.quantity, { v ->
                    lines = lines.mapIndexed { j, other -> if (j == i) other.copy(quantity = v) else other }
                }, "Quantity")
                OutlinedField(line.rate, { v ->
                    lines = lines.mapIndexed { j, other -> if (j == i) other.copy(rate = v) else other }
                }, "Rate")
            }
            item {
                // Removing by index shifts every later line down by one. The closures built in the
                // next composition use the new indices.
                Button(onClick = { lines = lines.filterIndexed { j, _ -> j != i } }) {
                    Text("Remove line")
                }
            }
            item {
                // This remembered menu state belongs to this list item, so each line has its own
                // open or closed flag.
                var productMenu by remember { mutableStateOf(false) }
                Box(modifier = Modifier.fillMaxWidth()) {
                    Button(
                        onClick = { productMenu = true },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.outlinedButtonColors(),
                    ) {
                        Text(
                            products.firstOrNull { it.id.toString() == lines[i].productId }?.name
                                ?: lines[i].productName.ifBlank { "Pick product" },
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
                                            // Picking a product overwrites the typed rate with the
                                            // catalog rate. Quantity and description are kept.
                                            other.copy(productId = p.id.toString(), productName = p.name, rate = p.rate.toString())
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
            // A new line starts from a default InvoiceLineDraft. It is dropped on save unless a
            // product is chosen.
            AddLineButton { lines = lines + InvoiceLineDraft() }
        }
        item {
            // A matching catalog product's rate takes priority over the rate typed on the line.
            // Unparsable numbers count as 0. For example, quantity "2" with a product at 15.0
            // gives 30.0 even if the rate field reads "20". Quantity "abc" gives 0.
            val total = lines.sumOf { line ->
                val rate = products.firstOrNull { it.id.toString() == line.productId }?.rate
                    ?: line.rate.toDoubleOrNull()
                    ?: 0.0
                (line.quantity.toDoubleOrNull() ?: 0.0) * rate
            }
            // The total is rounded to two decimals and uses the device's default locale for
            // formatting.
            Text("Total: ${"%.2f".format(total)}")
        }
        item {
            SaveButton(saving = saving) {
                error = ""
                // The terms check runs on every tap, but a blank name is reported first because it
                // is the earlier branch of the when.
                val termError = container.features.invoiceTemplateTermsError(footerNotes, true)
                when {
                    name.isBlank() -> error = "Template name is required"
                    termError != null -> error = termError
                    else -> {
                        // Saving is set before the coroutine starts so the save button reflects
                        // the busy state right away.
                        saving = true
                        scope.launch {
                            try {
                                // Blank optional text is sent as null and unparsable numbers as
                                // null or 0.0. Lines with neither a product id nor a product name
                                // are dropped. A line without a date gets today's date.
                                val template = InvoiceTemplateRequest(
                                    name = name,
                                    documentTitle = documentTitle.ifBlank { "Invoice" },
                                    numberingPrefix = numberingPrefix.takeIf { it.isNotBlank() },
                                    defaultDueDays = defaultDueDays.toIntOrNull(),
                                    defaultPaymentTerms = defaultPaymentTerms.takeIf { it.isNotBlank() },
                                    defaultTaxRate = defaultTaxRate.toDoubleOrNull(),
                                    taxMode = TaxMode.none,
                                    footerNotes = footerNotes.takeIf { it.isNotBlank() },
                                    vendorCustomerId = selectedVendorId,
                                    items = lines.filter { it.productId.isNotEmpty() || it.productName.isNotBlank() }.map { line ->
                                        InvoiceTemplateItem(
                                            productId = line.productId.toIntOrNull(),
                                            productName = line.productName,
                                            description = line.description.takeIf { it.isNotBlank() },
                                            quantity = line.quantity.toDoubleOrNull() ?: 0.0,
                                            rate = line.rate.toDoubleOrNull() ?: 0.0,
                                            date = line.date.ifBlank { formatDate(todayLocal()) },
                                            calculateByAreaSize = line.calculateByAreaSize,
                                            taxableArea = line.areaQuantity.toDoubleOrNull(),
                                        )
                                    },
                                )
                                // The templateId is passed as is, so it is null when the template
                                // is new.
                                container.api.saveInvoiceTemplate(templateId, template)
                                // onDone runs only after the save call returns without throwing.
                                onDone()
                            } catch (e: Exception) {
                                error = e.message ?: "Save failed"
                            } finally {
                                // This runs on both success and failure, so the button is
                                // re-enabled even after onDone.
                                saving = false
                            }
                        }
                    }
                }
            }
        }
        // Delete is offered only for a template that already has an id.
        if (templateId != null) {
            item {
                DeleteButton(deleting = deleting) {
                    error = ""
                    deleting = true
                    scope.launch {
                        try {
                            // The smart cast to a non-null templateId holds here because it is a
                            // parameter and cannot change.
                            container.api.deleteTemplate(templateId)
                            onDone()
                        } catch (e: Exception) {
                            error = e.message ?: "Delete failed"
                        } finally {
                            // This resets the busy flag whether the delete succeeded or failed.
                            deleting = false
                        }
                    }
                }
            }
        }
    }
}
