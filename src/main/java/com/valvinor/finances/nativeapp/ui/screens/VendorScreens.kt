/*
 * Builds the vendor section's Compose screens: a pending-bills overview, a month-by-month bill
 * list, a bill form, a bill detail with link, unlink and delete, a list of transactions to link,
 * and a vendor list and editor. Each screen holds its own remembered state and starts its first
 * load in a LaunchedEffect keyed on its id, its period or Unit. Screens with pull-to-refresh rerun
 * the same load through a scope from rememberCoroutineScope. A load sets the refreshing flag,
 * clears the error, calls container.api or container.offline, and stores an exception's message as
 * the error. Form screens keep each field as text and enable Save only while the required fields
 * parse.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.BillInfo
import com.valvinor.finances.nativeapp.data.BillLinkCandidateInfo
import com.valvinor.finances.nativeapp.data.BillVendorInfo
import com.valvinor.finances.nativeapp.data.CategoryInfo
import com.valvinor.finances.nativeapp.data.DashboardSnapshot
import com.valvinor.finances.nativeapp.ui.SectionNav
import com.valvinor.finances.nativeapp.ui.components.EmptyText
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.MetricRow
import com.valvinor.finances.nativeapp.ui.components.OfflineBanner
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import com.valvinor.finances.nativeapp.ui.components.TwoLineRow
import com.valvinor.finances.nativeapp.util.Money
import java.time.YearMonth
import kotlinx.coroutines.launch

// Vendor screens: overview, bills, bill form/detail/link, vendors. They run on the helpers SaveBill,
// BillDetail*, BillLink* and SimpleNameSave, and on the bill-template editor's items
// (BillTemplateVendorFields.kt, BillTemplateFormItems.kt).

internal fun setBillError(error: MutableState<String?>, value: String?) { error.value = value }
/**
 * Each setter, and the one getter, reads or writes only the state passed in, so helpers that
 * receive a screen's remembered state as a parameter can change it.
 */
internal fun setBillMessage(message: MutableState<String?>, value: String?) { message.value = value }
internal fun setBillDeleting(deleting: MutableState<Boolean>, value: Boolean) { deleting.value = value }
internal fun setBillUnlinking(unlinking: MutableState<Boolean>, value: Boolean) { unlinking.value = value }
internal fun isBillLinking(linking: MutableState<Boolean>) = linking.value
internal fun setBillLinking(linking: MutableState<Boolean>, value: Boolean) { linking.value = value }
internal fun setBillLinkError(error: MutableState<String?>, value: String?) { error.value = value }

/**
 * Setting refreshing and clearing the error first lets the spinner show and removes an old
 * message. On success the fetched bill replaces the old one. On failure the old bill stays and the
 * exception's message, which may be null, becomes the error. The finally block drops the flag on
 * both paths.
 */
internal suspend fun loadBillDetail(
    container: AppContainer, billId: Int, refreshing: MutableState<Boolean>, error: MutableState<String?>, bill: MutableState<BillInfo?>,
) {
    refreshing.value = true
    error.value = null
    try { bill.value = container.api.bill(billId) } catch (e: Exception) { error.value = e.message } finally { refreshing.value = false }
}

/**
 * Has the same shape as loadBillDetail, but fills the candidate list from billLinkCandidates. A
 * failed call leaves the previous list in place.
 */
internal suspend fun loadBillLinkCandidates(
    container: AppContainer, billId: Int, refreshing: MutableState<Boolean>, error: MutableState<String?>,
    candidates: MutableState<List<BillLinkCandidateInfo>>,
) {
    refreshing.value = true
    error.value = null
    try { candidates.value = container.api.billLinkCandidates(billId) } catch (e: Exception) { error.value = e.message } finally { refreshing.value = false }
}

/** A one-line text field item of a form list. */
private fun LazyListScope.fieldItem(label: String, state: MutableState<String>) = item {
    // Each keystroke is written straight back into the caller's state, so whatever reads that
    // state at save time sees the current text.
    OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
}

/** Route `vendor`: the dashboard's pending bills and links to the section's tabs. */
@Composable
fun VendorOverviewScreen(container: AppContainer, onNavigate: (String) -> Unit) {
    // dashboard stays null until a load succeeds, so the metric row below is left out until then.
    var dashboard by remember { mutableStateOf<DashboardSnapshot?>(null) }
    var fromCache by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so this loads once each time the screen enters composition. RefreshList gets
    // false and an empty callback, so pulling down neither shows a spinner nor reloads.
    LaunchedEffect(Unit) {
        try {
            val r = container.offline.dashboard()
            dashboard = r.data
            // fromCache comes back with the data and goes to OfflineBanner.
            fromCache = r.fromCache
        } catch (e: Exception) { error = e.message ?: "Failed to load" }
    }
    ScreenWithOptionalBack("Vendor") {
        RefreshList(false, {}) {
            item { OfflineBanner(fromCache) }
            item { ErrorText(error) }
            dashboard?.let { d -> item { MetricRow("Pending bills", d.pendingBillCount.toString(), Money.format(d.pendingBillTotal)) } }
            item { Button(onClick = { onNavigate("vendor/bill/create") }, modifier = Modifier.fillMaxWidth()) { Text("New bill") } }
            // drop(1) leaves out the first entry of SectionNav.vendor. The buttons are keyed by
            // route, so routes must be unique.
            items(SectionNav.vendor.drop(1), key = { it.route }) { tab ->
                TextButton(onClick = { onNavigate(tab.route) }, modifier = Modifier.fillMaxWidth()) { Text(tab.label) }
            }
        }
    }
}

/** Route `vendor/bills`: the bills of one month, with the previous and next month a tap away. */
@Composable
fun BillsScreen(container: AppContainer, onNavigate: (String) -> Unit) {
    // Starts at the current month. A new period restarts the LaunchedEffect below, which cancels
    // any load still running for the old month.
    var period by remember { mutableStateOf(YearMonth.now()) }
    var items by remember { mutableStateOf<List<BillInfo>>(emptyList()) }
    var fromCache by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Because load reads period when it is called, a pull-to-refresh reloads whichever month is on
    // screen.
    suspend fun load() {
        refreshing = true
        error = null
        try {
            // monthValue runs from 1 to 12, so for March the call gets month 3.
            val r = container.offline.bills(period.year, period.monthValue)
            items = r.data
            fromCache = r.fromCache
        } catch (e: Exception) { error = e.message } finally { refreshing = false }
    }
    LaunchedEffect(period) { load() }

    ScreenWithOptionalBack("Bills") {
        RefreshList(refreshing, { scope.launch { load() } }) {
            item { OfflineBanner(fromCache) }
            item { ErrorText(error) }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // minusMonths rolls the year: January minus one month is December of the year
                    // before. plusMonths rolls the other way.
                    TextButton(onClick = { period = period.minusMonths(1) }) { Text("‹ Prev") }
                    Text(period.toString())
                    TextButton(onClick = { period = period.plusMonths(1) }) { Text("Next ›") }
                }
            }
            item { Button(onClick = { onNavigate("vendor/bill/create") }, modifier = Modifier.fillMaxWidth()) { Text("New bill") } }
            // The empty message appears only when the list is empty, no error is shown and no load
            // is running, so it never flashes during a refresh.
            if (items.isEmpty() && error == null && !refreshing) item { EmptyText("No bills this month") }
            // Rows are keyed by bill id, so ids must be unique in the list.
            items(items, key = { it.id }) { b ->
                TwoLineRow(b.vendor, "${b.descriptor} · ${b.status}", Money.format(b.amount), onClick = { onNavigate("vendor/bill/${b.id}") })
            }
        }
    }
}

/** Routes `vendor/bill/create` and `vendor/bill/{id}/edit`; the period is set on create only. */
@Composable
fun BillFormScreen(container: AppContainer, billId: Int?, onDone: (Int) -> Unit, onBack: (() -> Unit)? = null) {
    // Every input is held as text. year and month start at the current month.
    val vendor = remember { mutableStateOf("") }
    val descriptor = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    val year = remember { mutableStateOf(YearMonth.now().year.toString()) }
    val month = remember { mutableStateOf(YearMonth.now().monthValue.toString()) }
    val categories = remember { mutableStateOf<List<CategoryInfo>>(emptyList()) }
    val vendors = remember { mutableStateOf<List<BillVendorInfo>>(emptyList()) }
    val categoryId = remember { mutableStateOf<Int?>(null) }
    val vendorId = remember { mutableStateOf<Int?>(null) }
    val catMenu = remember { mutableStateOf(false) }
    val vendorMenu = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The calls run in order. If categories fails, vendors and the bill are not fetched, the
    // fields stay as they were and the message goes to error.
    LaunchedEffect(billId) {
        try {
            categories.value = container.api.categories()
            vendors.value = container.api.billVendors()
            if (billId != null) {
                val b = container.api.bill(billId)
                vendor.value = b.vendor
                descriptor.value = b.descriptor
                amount.value = b.amount.toString()
                notes.value = b.notes.orEmpty()
                categoryId.value = b.categoryId
                vendorId.value = b.vendorId
            }
        } catch (e: Exception) { error.value = e.message }
    }

    ScreenWithOptionalBack(if (billId == null) "New bill" else "Edit bill", onBack) {
        RefreshList(false, {}) {
            item { ErrorText(error.value) }
            item {
                vendorMenuButton(vendorMenu, vendors, vendorId)
                vendorDropdown(vendorMenu, vendorId, vendors, vendor, descriptor)
            }
            item { vendorField(vendor) }
            item { descriptorField(descriptor) }
            item { categoryRow(catMenu, categories, categoryId) }
            fieldItem("Amount", amount)
            // The period fields are shown only when creating. When editing, year and month keep
            // their current-month defaults and are still passed to saveBill.
            if (billId == null) {
                fieldItem("Period year", year)
                fieldItem("Period month (1-12)", month)
            }
            item { notesField(notes) }
            item {
                // These values are parsed again on each composition, so Save's enabled state
                // follows the text. For example, "12.5" gives 12.5, while "12,5" gives null and
                // disables Save.
                val amt = amount.value.toDoubleOrNull()
                val y = year.value.toIntOrNull()
                val m = month.value.toIntOrNull()
                val cat = categoryId.value
                Button(
                    onClick = {
                        saving.value = true
                        error.value = null
                        scope.launch { saveBill(billId, container, y!!, m!!, cat!!, amt!!, error, saving, vendor, vendorId, descriptor, notes, onDone) }
                    },
                    // As in the template editor: vendor, descriptor and category are needed, and here a number amount and period.
                    enabled = !saving.value && vendor.value.isNotBlank() && descriptor.value.isNotBlank() && cat != null && amt != null && y != null && m != null,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (saving.value) "Saving…" else "Save") }
            }
        }
    }
}

/** Route `vendor/bill/{id}`: the bill, with edit, link or unlink, and delete. */
@Composable
fun BillDetailScreen(container: AppContainer, billId: Int, onNavigate: (String) -> Unit, onBack: () -> Unit) {
    val bill = remember { mutableStateOf<BillInfo?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val deleting = remember { mutableStateOf(false) }
    val unlinking = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on billId, so a different id cancels the running load and starts a new one.
    LaunchedEffect(billId) { BillDetailLoad(container, billId, refreshing, error, bill)() }

    ScreenWithOptionalBack("Bill", onBack) {
        RefreshList(refreshing.value, { scope.launch { BillDetailLoad(container, billId, refreshing, error, bill)() } }) {
            item { ErrorText(error.value) }
            // The message row shows only while a message is set. Unlink clears it before it
            // starts.
            message.value?.let { item { Text(it) } }
            bill.value?.let { b ->
                item { MetricRow(b.vendor, Money.format(b.amount), b.descriptor) }
                item { TwoLineRow("Status", "", b.status) }
                item { TwoLineRow("Category", "", b.categoryName) }
                item { TwoLineRow("Period", "", b.periodMonth) }
                b.txDate?.let { item { TwoLineRow("Paid on", "", it) } }
                b.notes?.let { item { TwoLineRow("Notes", it, "") } }
                item { Button(onClick = { onNavigate("vendor/bill/$billId/edit") }, modifier = Modifier.fillMaxWidth()) { Text("Edit bill") } }
                item {
                    // A null txDate is read as not linked and offers the link route. Any txDate
                    // offers unlink instead.
                    if (b.txDate == null) {
                        OutlinedButton(onClick = { onNavigate("vendor/bill/$billId/link") }, modifier = Modifier.fillMaxWidth()) { Text("Link to transaction") }
                    } else {
                        OutlinedButton(
                            onClick = {
                                unlinking.value = true
                                message.value = null
                                scope.launch { BillDetailUnlink(container, billId, refreshing, error, bill, message, unlinking)() }
                            },
                            enabled = !unlinking.value,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Unlink transaction") }
                    }
                }
                item {
                    TextButton(
                        onClick = {
                            deleting.value = true
                            scope.launch { BillDetailDelete(container, billId, onBack, error, deleting)() }
                        },
                        enabled = !deleting.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Delete bill") }
                }
            }
        }
    }
}

/** Route `vendor/bill/{id}/link`: debit transactions the bill can be linked to; a tap links it. */
@Composable
fun BillLinkScreen(container: AppContainer, billId: Int, onDone: () -> Unit, onBack: (() -> Unit)? = null) {
    val candidates = remember { mutableStateOf<List<BillLinkCandidateInfo>>(emptyList()) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val linking = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on billId, so the candidate list reloads whenever the id changes.
    LaunchedEffect(billId) { BillLinkLoad(container, billId, refreshing, error, candidates)() }

    ScreenWithOptionalBack("Link transaction", onBack) {
        RefreshList(refreshing.value, { scope.launch { BillLinkLoad(container, billId, refreshing, error, candidates)() } }) {
            item { ErrorText(error.value) }
            // As in BillsScreen, the empty text is shown only after loading ends and while no
            // error is set.
            if (candidates.value.isEmpty() && error.value == null && !refreshing.value) item { EmptyText("No matching transactions") }
            // Rows are keyed by candidate id, so ids must be unique. Money.signed combines the
            // amount with the candidate's type before it is formatted.
            items(candidates.value, key = { it.id }) { c ->
                TwoLineRow(
                    c.description, "${c.date} · ${c.accountName}", Money.format(Money.signed(c.amount, c.type)),
                    onClick = BillLinkClickHandler(scope, linking, container, billId, c, onDone, error),
                )
            }
        }
    }
}

/** Route `vendor/vendors`: the vendor records bills and templates can point at. */
@Composable
fun VendorsScreen(container: AppContainer, onNavigate: (String) -> Unit) {
    var items by remember { mutableStateOf<List<BillVendorInfo>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    suspend fun load() {
        refreshing = true
        error = null
        try { items = container.api.billVendors() } catch (e: Exception) { error = e.message } finally { refreshing = false }
    }
    // Keyed on Unit, so the vendor list loads once when the screen enters composition and
    // afterwards only on pull-to-refresh.
    LaunchedEffect(Unit) { load() }

    ScreenWithOptionalBack("Vendors") {
        RefreshList(refreshing, { scope.launch { load() } }) {
            item { ErrorText(error) }
            item { Button(onClick = { onNavigate("vendor/vendor/new") }, modifier = Modifier.fillMaxWidth()) { Text("New vendor") } }
            if (items.isEmpty() && error == null && !refreshing) item { EmptyText("No vendors yet") }
            // listOfNotNull drops missing company, email and phone values before joining. A vendor
            // with only a phone shows just the phone, with no separators.
            items(items, key = { it.id }) { v ->
                TwoLineRow(v.name, listOfNotNull(v.companyName, v.email, v.phone).joinToString(" · "), v.defaultDescriptor.orEmpty(), onClick = { onNavigate("vendor/vendor/${v.id}") })
            }
        }
    }
}

/** Route `vendor/vendor/{id|new}`: a vendor's fields, saved through simpleNameSave. */
@Composable
fun VendorEditScreen(container: AppContainer, vendorId: Int?, onDone: () -> Unit, onBack: (() -> Unit)? = null) {
    val name = remember { mutableStateOf("") }
    val company = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val descriptor = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(vendorId) {
        // A new vendor needs nothing loaded, so its fields stay blank.
        if (vendorId == null) return@LaunchedEffect
        try {
            // Fetches the whole vendor list and picks the entry with this id. If no entry matches,
            // the fields stay blank and no error is set.
            container.api.billVendors().find { it.id == vendorId }?.let { v ->
                name.value = v.name
                company.value = v.companyName.orEmpty()
                email.value = v.email.orEmpty()
                phone.value = v.phone.orEmpty()
                descriptor.value = v.defaultDescriptor.orEmpty()
            }
        } catch (e: Exception) { error.value = e.message }
    }

    ScreenWithOptionalBack(if (vendorId == null) "New vendor" else "Edit vendor", onBack) {
        RefreshList(false, {}) {
            item { ErrorText(error.value) }
            fieldItem("Name", name)
            fieldItem("Company", company)
            fieldItem("Email", email)
            fieldItem("Phone", phone)
            fieldItem("Default descriptor", descriptor)
            item {
                Button(
                    onClick = {
                        saving.value = true
                        error.value = null
                        scope.launch {
                            // onDone runs inside the save lambda after saveBillVendor, so it is
                            // reached only if that call returns without throwing.
                            simpleNameSave({ n, c, e, p, d ->
                                container.api.saveBillVendor(vendorId, n, c, e, p, d)
                                onDone()
                            }, name, company, email, phone, descriptor, error, saving)
                        }
                    },
                    enabled = !saving.value && name.value.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (saving.value) "Saving…" else "Save") }
            }
        }
    }
}
