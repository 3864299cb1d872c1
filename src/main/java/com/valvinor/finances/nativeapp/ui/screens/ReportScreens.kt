/*
 * Four report screens each fetch one report from container.api and show it in a RefreshList inside
 * ScreenWithOptionalBack. Each keeps its data, an error message and a refreshing flag in
 * remembered Compose state, and one local suspend load() fills them. load() runs once when the
 * screen first appears and again on each pull-to-refresh. The two aging screens share
 * agingBucketsSection for their summary rows and pass a tapped row's id to onOpen. The two yearly
 * reports ask for the current calendar year and list monthly totals, then totals per customer or
 * vendor.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AgingBillRow
import com.valvinor.finances.nativeapp.data.AgingBuckets
import com.valvinor.finances.nativeapp.data.AgingInvoiceRow
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.RevenueReport
import com.valvinor.finances.nativeapp.data.SpendReport
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.MetricRow
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import com.valvinor.finances.nativeapp.ui.components.SectionTitle
import com.valvinor.finances.nativeapp.ui.components.TwoLineRow
import com.valvinor.finances.nativeapp.ui.components.EmptyText
import com.valvinor.finances.nativeapp.util.Money
import java.util.Calendar
import kotlinx.coroutines.launch

/**
 * A null summary, as before the first successful load or after a failed one, adds no items, so
 * only the error, header and rows appear.
 */
private fun LazyListScope.agingBucketsSection(b: AgingBuckets?) {
    if (b == null) return
    item { MetricRow("Total outstanding", Money.format(b.total), "${b.overdueCount} overdue") }
    // Only buckets that actually hold an amount get a row
    for ((k, v) in b.buckets) {
        // Zero and negative amounts are skipped, and the bucket key is shown with underscores
        // turned into spaces and an empty middle line.
        if (v > 0) item { TwoLineRow(k.replace('_', ' '), "", Money.format(v)) }
    }
}

@Composable
fun ArAgingScreen(container: AppContainer, onOpen: (Int) -> Unit = {}, onBack: (() -> Unit)? = null) {
    var buckets by remember { mutableStateOf<AgingBuckets?>(null) }
    var items by remember { mutableStateOf<List<AgingInvoiceRow>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Sets refreshing and clears the old error before the call, so the spinner shows and a stale
    // message disappears. The finally block resets refreshing on success and failure alike;
    // without it a thrown exception would leave the spinner stuck.
    suspend fun load() {
        refreshing = true; error = null
        try {
            // buckets and items change only when the call succeeds, so a failed refresh keeps the
            // previous data on screen under the new error.
            val (b, list) = container.api.arAging()
            buckets = b; items = list
        } catch (e: Exception) { error = e.message } finally { refreshing = false }
    }
    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    ScreenWithOptionalBack("AR aging", onBack) {
        // The refresh runs in the remembered scope, which is cancelled when the screen leaves
        // composition.
        RefreshList(refreshing, { scope.launch { load() } }) {
            item { ErrorText(error) }
            agingBucketsSection(buckets)
            item { SectionTitle("Open invoices") }
            // Requiring no error and no refresh keeps the empty message from showing while loading
            // or after a failure, when an empty list does not mean nothing is overdue.
            if (items.isEmpty() && error == null && !refreshing) item { EmptyText("No overdue AR") }
            // Keying by id keeps row identity stable across reloads, and LazyColumn rejects
            // duplicate keys, so ids must be unique in the list.
            items(items, key = { it.id }) { row ->
                TwoLineRow(row.invoiceNumber, "${row.customerName} · ${row.daysPastDue}d overdue", Money.format(row.balanceDue), modifier = Modifier.clickable { onOpen(row.id) })
            }
        }
    }
}

@Composable
fun ApAgingScreen(container: AppContainer, onOpen: (Int) -> Unit = {}, onBack: (() -> Unit)? = null) {
    var buckets by remember { mutableStateOf<AgingBuckets?>(null) }
    var items by remember { mutableStateOf<List<AgingBillRow>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    suspend fun load() {
        refreshing = true; error = null
        try {
            val (b, list) = container.api.apAging()
            buckets = b; items = list
        } catch (e: Exception) { error = e.message } finally { refreshing = false }
    }
    // Same load-once-then-refresh flow as the AR screen, using apAging instead.
    LaunchedEffect(Unit) { load() }

    ScreenWithOptionalBack("AP aging", onBack) {
        RefreshList(refreshing, { scope.launch { load() } }) {
            item { ErrorText(error) }
            agingBucketsSection(buckets)
            item { SectionTitle("Unpaid bills") }
            // Shown only for a loaded, empty list, never during a refresh or after an error.
            if (items.isEmpty() && error == null && !refreshing) item { EmptyText("No outstanding AP") }
            items(items, key = { it.id }) { row ->
                TwoLineRow(row.descriptor, "${row.vendor} · ${row.periodMonth} · ${row.monthsLate} mo late", Money.format(row.amount), modifier = Modifier.clickable { onOpen(row.id) })
            }
        }
    }
}

@Composable
fun InvoiceRevenueReportScreen(container: AppContainer, onBack: (() -> Unit)? = null) {
    var report by remember { mutableStateOf<RevenueReport?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    // Read once and remembered, so a screen left open past New Year keeps asking for the year it
    // started with.
    val year = remember { Calendar.getInstance().get(Calendar.YEAR) }
    val scope = rememberCoroutineScope()

    suspend fun load() {
        refreshing = true; error = null
        try { report = container.api.invoiceRevenueReport(year) }
        catch (e: Exception) { error = e.message } finally { refreshing = false }
    }
    LaunchedEffect(Unit) { load() }

    ScreenWithOptionalBack("Revenue report", onBack) {
        RefreshList(refreshing, { scope.launch { load() } }) {
            item { ErrorText(error) }
            // Nothing from the report is drawn until one load succeeds, and a later failure keeps
            // the last report visible below the error.
            report?.let { r ->
                item { SectionTitle("Year ${r.year}") }
                item { SectionTitle("Monthly") }
                if (r.monthly.isEmpty()) item { EmptyText("No invoices in year") }
                // Month labels are the keys, so two entries with the same label would make the
                // list throw.
                items(r.monthly, key = { it.label }) { m ->
                    TwoLineRow(m.label, "${m.count} invoices", Money.format(m.amount), modifier = Modifier.clickable(enabled = false) {})
                }
                item { SectionTitle("By customer") }
                // Unlike the monthly list, an empty customer list shows only its header with no
                // empty message.
                items(r.byCustomer, key = { it.label }) { c ->
                    TwoLineRow(c.label, "${c.count} invoices", Money.format(c.amount), modifier = Modifier.clickable(enabled = false) {})
                }
            }
        }
    }
}

@Composable
fun BillSpendReportScreen(container: AppContainer, onBack: (() -> Unit)? = null) {
    var report by remember { mutableStateOf<SpendReport?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    // Remembered like the revenue screen's year, so the request year stays fixed while the screen
    // remains composed.
    val year = remember { Calendar.getInstance().get(Calendar.YEAR) }
    val scope = rememberCoroutineScope()

    suspend fun load() {
        refreshing = true; error = null
        try { report = container.api.billSpendReport(year) }
        catch (e: Exception) { error = e.message } finally { refreshing = false }
    }
    LaunchedEffect(Unit) { load() }

    ScreenWithOptionalBack("Spend report", onBack) {
        RefreshList(refreshing, { scope.launch { load() } }) {
            item { ErrorText(error) }
            // As with revenue, the previous report stays visible if a refresh fails.
            report?.let { r ->
                item { SectionTitle("Year ${r.year}") }
                item { SectionTitle("Monthly") }
                if (r.monthly.isEmpty()) item { EmptyText("No bills in year") }
                items(r.monthly, key = { it.label }) { m ->
                    TwoLineRow(m.label, "${m.count} bills", Money.format(m.amount), modifier = Modifier.clickable(enabled = false) {})
                }
                item { SectionTitle("By vendor") }
                // Vendor labels are the keys and must be unique; an empty list leaves just the
                // header.
                items(r.byVendor, key = { it.label }) { v ->
                    TwoLineRow(v.label, "${v.count} bills", Money.format(v.amount), modifier = Modifier.clickable(enabled = false) {})
                }
            }
        }
    }
}
