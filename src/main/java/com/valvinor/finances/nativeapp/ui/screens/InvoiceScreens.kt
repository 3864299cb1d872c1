/*
 * Holds three invoice screens: a list, a form that creates or edits, and a detail view. Each keeps
 * its own remembered state, loads in a LaunchedEffect and draws a RefreshList inside
 * ScreenWithOptionalBack. The list and detail loaders follow one pattern: turn refreshing on,
 * clear the error, fetch, store the message on failure, and always turn refreshing off in finally.
 * The screens move between each other only through onNavigate route strings built from invoice ids
 * or through onDone.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.CustomerInfo
import com.valvinor.finances.nativeapp.data.InvoiceDetail
import com.valvinor.finances.nativeapp.data.InvoiceInfo
import com.valvinor.finances.nativeapp.data.InvoiceLineDraft
import com.valvinor.finances.nativeapp.data.ProductInfo
import com.valvinor.finances.nativeapp.ui.components.EmptyText
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.MetricRow
import com.valvinor.finances.nativeapp.ui.components.OfflineBanner
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import com.valvinor.finances.nativeapp.ui.components.SectionTitle
import com.valvinor.finances.nativeapp.ui.components.TwoLineRow
import com.valvinor.finances.nativeapp.util.Money
import java.time.LocalDate
import kotlinx.coroutines.launch

/** The entity's invoices (served from the offline cache when the server is out of reach). */
@Composable
fun InvoicesScreen(container: AppContainer, onNavigate: (String) -> Unit) {
    var items by remember { mutableStateOf<List<InvoiceInfo>>(emptyList()) }
    // True when the last result came from the offline cache, which drives the offline banner row.
    var fromCache by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // A failure always leaves a non-null error, since a message-less exception falls back to
    // "Failed to load"; a null error would let the empty-list text show after a failure.
    suspend fun load() {
        refreshing = true
        error = null
        try {
            // Data and the cache flag come from one result and are assigned together, so the
            // banner always matches the rows shown.
            val result = container.offline.invoices()
            items = result.data
            fromCache = result.fromCache
        } catch (e: Exception) {
            error = e.message ?: "Failed to load"
        } finally {
            refreshing = false
        }
    }
    // Keyed on Unit, the first load runs once on entry; later loads come only from
    // pull-to-refresh.
    LaunchedEffect(Unit) { load() }

    ScreenWithOptionalBack("Invoices") {
        RefreshList(refreshing, { scope.launch { load() } }) {
            item { OfflineBanner(fromCache) }
            item { ErrorText(error) }
            item {
                TextButton(onClick = { onNavigate("customer/invoice/new") }, modifier = Modifier.fillMaxWidth()) {
                    Text("New invoice")
                }
            }
            // Shown only after a load ends without error, so a running or failed load never reads
            // as "No invoices yet."
            if (items.isEmpty() && error == null && !refreshing) item { EmptyText("No invoices yet.") }
            // Rows are keyed by invoice id, so ids must be unique within the list.
            items(items, key = { it.id }) { inv ->
                TwoLineRow(
                    "${inv.number} · ${inv.vendorName}",
                    listOfNotNull(inv.issueDate, inv.status, inv.dueDate?.let { "due $it" }).joinToString(" · "),
                    Money.format(inv.total),
                    onClick = { onNavigate("customer/invoice/${inv.id}") },
                )
            }
        }
    }
}

/** Create ([invoiceId] null) or edit an invoice: customer, dates, tax, status, notes and lines. */
@Composable
fun InvoiceEditScreen(container: AppContainer, invoiceId: Int?, onDone: (Int) -> Unit, onBack: (() -> Unit)? = null) {
    // Every form value sits in its own MutableState that the field composables and invoiceSave
    // both read and write, so the save sees the latest edits.
    val lines = remember { mutableStateOf<List<InvoiceLineDraft>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val customerId = remember { mutableStateOf<Int?>(null) }
    // LocalDate.toString gives ISO yyyy-MM-dd, the format the issue-date field asks for.
    val issueDate = remember { mutableStateOf(LocalDate.now().toString()) }
    // Numeric inputs are held as strings because the text fields edit them directly.
    val dueDays = remember { mutableStateOf("30") }
    val taxRate = remember { mutableStateOf("0") }
    val status = remember { mutableStateOf("draft") }
    val notes = remember { mutableStateOf("") }
    val customers = remember { mutableStateOf<List<CustomerInfo>>(emptyList()) }
    val products = remember { mutableStateOf<List<ProductInfo>>(emptyList()) }
    val scope = rememberCoroutineScope()

    // Customers load first, then products, then for an existing invoice its saved values overwrite
    // the defaults; an exception at any step skips the rest and shows its message. With a null id
    // the form keeps its defaults.
    LaunchedEffect(invoiceId) {
        try {
            customers.value = container.api.customers()
            products.value = container.api.products()
            if (invoiceId != null) {
                val d = container.api.invoice(invoiceId)
                customerId.value = d.invoice.vendorId
                issueDate.value = d.invoice.issueDate
                taxRate.value = d.taxRate.toString()
                status.value = d.invoice.status
                notes.value = d.notes.orEmpty()
                // Quantity and unit price become strings so each saved line can be edited as a
                // draft in the same text fields as a new line.
                lines.value = d.lines.map {
                    InvoiceLineDraft(it.itemId, it.description, it.quantity.toString(), it.unitPrice.toString(), it.taxable)
                }
            }
        } catch (e: Exception) {
            error.value = e.message
        }
    }

    ScreenWithOptionalBack(if (invoiceId == null) "New invoice" else "Edit invoice", onBack) {
        // Refreshing is fixed at false with a no-op refresh, so the list is only a scrolling form.
        RefreshList(false, {}) {
            item { CustomerPickerField(customers.value, customerId) }
            item { CustomerFormField(issueDate, "Issue date (yyyy-MM-dd)") }
            // Due days apply on create only (invoiceSave sends none on update).
            if (invoiceId == null) item { CustomerFormField(dueDays, "Due in days") }
            item { CustomerFormField(taxRate, "Tax rate %") }
            item { CustomerFormField(status, "Status (draft, sent)") }
            item { CustomerFormField(notes, "Notes") }
            item { Text("Lines", style = MaterialTheme.typography.titleMedium) }
            // Adds the line rows directly into this list, between the Lines heading and the error
            // row.
            invoiceLineItems(lines, products)
            // Above the save button, so a refused save shows its reason where the user tapped.
            item { ErrorText(error.value) }
            item {
                Button(
                    onClick = {
                        saving.value = true
                        scope.launch {
                            invoiceSave(invoiceId, container, onDone, lines, error, saving, customerId, issueDate, dueDays, taxRate, status, notes)
                        }
                    },
                    enabled = !saving.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (saving.value) "Saving…" else "Save invoice") }
            }
        }
    }
}

/** One invoice: customer, lines, totals and payments, with edit and link-payment actions. */
@Composable
fun InvoiceDetailScreen(container: AppContainer, invoiceId: Int, onNavigate: (String) -> Unit, onBack: (() -> Unit)? = null) {
    // Stays null until a load succeeds; a failed reload keeps the previous detail because it is
    // assigned only on success.
    var detail by remember { mutableStateOf<InvoiceDetail?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    suspend fun load() {
        refreshing = true
        error = null
        try {
            detail = container.api.invoice(invoiceId)
        } catch (e: Exception) {
            error = e.message ?: "Failed to load"
        } finally {
            refreshing = false
        }
    }
    // Keyed on invoiceId, so a new id cancels the running load and fetches the new invoice.
    LaunchedEffect(invoiceId) { load() }

    // The title falls back to "Invoice" until the detail has loaded.
    ScreenWithOptionalBack(detail?.invoice?.number ?: "Invoice", onBack) {
        RefreshList(refreshing, { scope.launch { load() } }) {
            item { ErrorText(error) }
            // While no detail exists, no further rows are added, so only the error row shows.
            val d = detail ?: return@RefreshList
            val inv = d.invoice
            item {
                MetricRow(
                    inv.vendorName.ifBlank { "No customer" }, inv.status,
                    listOfNotNull("Issued ${inv.issueDate}", inv.dueDate?.let { "due $it" }).joinToString(" · "),
                )
            }
            item { SectionTitle("Lines") }
            // Line rows have no key, so they are tracked by position.
            items(d.lines) { l ->
                TwoLineRow(l.description, "${l.quantity} × ${Money.format(l.unitPrice)}", Money.format(l.lineTotal))
            }
            item { MetricRow("Subtotal", Money.format(d.subtotal)) }
            item { MetricRow("Tax (${d.taxRate}%)", Money.format(d.taxAmount)) }
            item { MetricRow("Total", Money.format(inv.total)) }
            item { MetricRow("Paid", Money.format(inv.amountPaid)) }
            item { MetricRow("Balance due", Money.format(inv.balanceDue)) }
            // The Payments heading appears only when there is at least one payment.
            if (d.payments.isNotEmpty()) item { SectionTitle("Payments") }
            items(d.payments) { p ->
                TwoLineRow(p.txDescription ?: p.method, listOfNotNull(p.paidAt, p.accountName).joinToString(" · "), Money.format(p.amount))
            }
            // The notes row is added only when notes are non-null.
            d.notes?.let { item { Text(it) } }
            item {
                TextButton(onClick = { onNavigate("customer/invoice/$invoiceId/edit") }, modifier = Modifier.fillMaxWidth()) {
                    Text("Edit invoice")
                }
            }
            // The link action shows only for a positive balance; a balance of zero or less hides
            // it.
            if (inv.balanceDue > 0) {
                item {
                    TextButton(onClick = { onNavigate("customer/invoice/$invoiceId/link") }, modifier = Modifier.fillMaxWidth()) {
                        Text("Link bank payment")
                    }
                }
            }
        }
    }
}
