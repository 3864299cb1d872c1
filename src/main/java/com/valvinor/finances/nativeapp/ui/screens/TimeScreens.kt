/*
 * Shows and edits time entries: a month-period list of the user's own entries or of every
 * worker's, and a form that logs a new entry or edits one. Both list screens share
 * TimeEntriesList, which keeps the period, entries, edit permission, refresh flag and error in
 * state holders. It passes those same holders to loadTimeEntries, myTimeRefresh and the per-entry
 * actions so that each of them writes its result straight into the list. The form loads its entry,
 * customers and services once, then hands its field holders to logTimeSave.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.CustomerInfo
import com.valvinor.finances.nativeapp.data.ProductInfo
import com.valvinor.finances.nativeapp.data.TimeEntryInfo
import com.valvinor.finances.nativeapp.ui.components.EmptyState
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.ProductPickerField
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import com.valvinor.finances.nativeapp.ui.components.SearchablePickerDialog
import com.valvinor.finances.nativeapp.ui.components.TwoLineRow
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Loads the entries of the from..to range (and, when given, whether they may be edited). Used by
 * myTimeRefresh and by the submit and delete actions to show the list's new state.
 */
internal suspend fun loadTimeEntries(
    container: AppContainer,
    from: String,
    to: String,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    entries: MutableState<List<TimeEntryInfo>>,
    canEdit: MutableState<Boolean>? = null,
) {
    // The flag is raised before the request and cleared in finally, so the refresh indicator also
    // goes off when the request throws or the coroutine is cancelled.
    refreshing.value = true
    error.value = null
    try {
        // A single request returns both the entries and the edit permission for the range.
        val snapshot = container.api.timeEntries(from, to)
        entries.value = snapshot.entries
        // The permission is written only when a holder is passed; with the default null, canEdit
        // keeps its last value.
        canEdit?.value = snapshot.canEdit
    } catch (e: Exception) {
        // The entries from the last good load stay in place on failure.
        error.value = e.message
    } finally {
        refreshing.value = false
    }
}

/** My time (`more/my-time`): the user's entries of a period, each draft with edit, submit and delete. */
@Composable
fun MyTimeScreen(container: AppContainer, onLog: () -> Unit = {}, onEdit: (Int) -> Unit = {}, onBack: (() -> Unit)? = null) {
    // Hides the worker name because every entry here is the user's own, and passes onLog and
    // onEdit so that Log time, Edit and Delete appear.
    TimeEntriesList("My time", container, showWorker = false, onLog = onLog, onEdit = onEdit, onBack = onBack)
}

/** Timesheets (`more/timesheets`): every worker's entries of a period, with submit where canEdit allows. */
@Composable
fun TimesheetsScreen(container: AppContainer, onBack: (() -> Unit)? = null) {
    // Null onLog and onEdit hide the Log time button and the Edit and Delete actions, which leaves
    // Submit as the only action on a draft.
    TimeEntriesList("Timesheets", container, showWorker = true, onLog = null, onEdit = null, onBack = onBack)
}

/**
 * Holds the period and list state for both screens; the list changes only through a load, which
 * reads the from and to text as it is at that moment.
 */
@Composable
private fun TimeEntriesList(
    title: String,
    container: AppContainer,
    showWorker: Boolean,
    onLog: (() -> Unit)?,
    onEdit: ((Int) -> Unit)?,
    onBack: (() -> Unit)?,
) {
    // The month is fixed at first composition. From is its first day and to is its last, both in
    // ISO yyyy-MM-dd form, so a 30-day month gives day 1 to day 30.
    val month = remember { YearMonth.now() }
    val from = remember { mutableStateOf(month.atDay(1).toString()) }
    val to = remember { mutableStateOf(month.atEndOfMonth().toString()) }
    val entries = remember { mutableStateOf<List<TimeEntryInfo>>(emptyList()) }
    val canEdit = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The first load passes canEdit, so it sets whether drafts show their actions.
    LaunchedEffect(Unit) { loadTimeEntries(container, from.value, to.value, refreshing, error, entries, canEdit) }
    // The lambda reads from.value and to.value when it runs, so edits to the period fields take
    // effect only on Show period or a pull to refresh.
    val reload: () -> Unit = { scope.launch { myTimeRefresh(container, from.value, to.value, refreshing, error, entries) } }

    ScreenWithOptionalBack(title, onBack) {
        RefreshList(refreshing = refreshing.value, onRefresh = reload) {
            item { ErrorText(error.value) }
            // The period fields sit inside the list, so they scroll with the entries.
            item { PeriodFields(from, to, reload) }
            if (onLog != null) item { Button(onClick = onLog, modifier = Modifier.fillMaxWidth()) { Text("Log time") } }
            // This hint depends only on the list being empty and no load running, so it can appear
            // under an error message.
            if (entries.value.isEmpty() && !refreshing.value) item { EmptyState("No time in this period") }
            // Keying by id keeps each row's state when a reload reorders the list; ids must be
            // unique.
            items(entries.value, key = { it.id }) { entry ->
                val detail = listOfNotNull(entry.workerName.takeIf { showWorker }, entry.customerName, entry.serviceName, entry.description)
                // For example, an entry of 2.5 hours shows its date followed by " · 2.5 h", and
                // its status sits to the side.
                TwoLineRow("${entry.entryDate} · ${entry.hours} h", detail.joinToString(" · "), entry.status)
                // Only drafts can change: the server refuses edits of submitted entries.
                if (canEdit.value && entry.status == "draft") {
                    // The actions get the period that is current now, so a submit or delete
                    // reloads the same range the user sees.
                    TimeEntryActions(scope, container, entry, from.value, to.value, refreshing, error, entries, onEdit)
                }
            }
        }
    }
}

/**
 * Both fields write raw text without checking it. The text goes to the API only when onShow runs a
 * reload.
 */
@Composable
private fun PeriodFields(from: MutableState<String>, to: MutableState<String>, onShow: () -> Unit) {
    Row {
        // Each field takes half of the row's width through weight(1f).
        OutlinedTextField(from.value, { from.value = it }, Modifier.weight(1f), label = { Text("From") }, singleLine = true)
        OutlinedTextField(to.value, { to.value = it }, Modifier.weight(1f), label = { Text("To") }, singleLine = true)
    }
    TextButton(onClick = onShow) { Text("Show period") }
}

/**
 * Builds the buttons for one draft entry; each handler is built by an action helper from the entry
 * and the shared list state.
 */
@Composable
private fun TimeEntryActions(
    scope: CoroutineScope,
    container: AppContainer,
    entry: TimeEntryInfo,
    from: String,
    to: String,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    entries: MutableState<List<TimeEntryInfo>>,
    onEdit: ((Int) -> Unit)?,
) {
    Row {
        // Edit and Delete need onEdit, so Timesheets shows only Submit.
        if (onEdit != null) TextButton(onClick = EditTimeEntryAction(onEdit, entry)) { Text("Edit") }
        TextButton(onClick = SubmitTimeEntryAction(scope, container, entry, from, to, refreshing, error, entries)) { Text("Submit") }
        if (onEdit != null) {
            TextButton(onClick = DeleteTimeEntryAction(scope, container, entry, from, to, refreshing, error, entries)) { Text("Delete") }
        }
    }
}

/**
 * Log time (`more/my-time/new`) or edit an entry (`more/my-time/{id}`). A new entry is the user's
 * own: its worker is the self contact the server reports (none gives the save's message).
 */
@Composable
fun TimeEntryFormScreen(container: AppContainer, entryId: Int?, onDone: () -> Unit, onBack: (() -> Unit)? = null) {
    // Here 0 means no contact; the same 0 convention is used for vendorId and itemId.
    val contactId = remember { mutableIntStateOf(0) }
    val hours = remember { mutableStateOf("") }
    val date = remember { mutableStateOf(LocalDate.now().toString()) }
    val description = remember { mutableStateOf("") }
    val vendorId = remember { mutableIntStateOf(0) }
    val itemId = remember { mutableIntStateOf(0) }
    val billable = remember { mutableStateOf(false) }
    val customers = remember { mutableStateOf<List<CustomerInfo>>(emptyList()) }
    val products = remember { mutableStateOf<List<ProductInfo>>(emptyList()) }
    val pickCustomer = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Saving waits for the load, which gives the worker.
    val loaded = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(entryId) {
        try {
            // An entry being edited is looked up among all of the user's entries.
            val snapshot = if (entryId == null) container.api.timeEntries(date.value, date.value)
            else container.api.timeEntries("0000-01-01", "9999-12-31")
            val entry = snapshot.entries.find { it.id == entryId }
            // The contact comes from the edited entry first, then from the server's self contact,
            // and falls back to 0 when neither exists.
            contactId.intValue = entry?.contactId ?: snapshot.selfContactId ?: 0
            if (entry != null) {
                hours.value = entry.hours.toString()
                date.value = entry.entryDate
                // A null description becomes an empty field; missing customer or service ids
                // become 0.
                description.value = entry.description.orEmpty()
                vendorId.intValue = entry.vendorId ?: 0
                itemId.intValue = entry.itemId ?: 0
                billable.value = entry.isBillable
            }
            // Customers and products load after the entry. If any earlier call throws, they are
            // skipped and their pickers stay empty.
            customers.value = container.api.customers()
            products.value = container.api.products()
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            // Set in finally, so Save also becomes enabled after a failed load.
            loaded.value = true
        }
    }

    ScreenWithOptionalBack(if (entryId == null) "Log time" else "Edit time", onBack) {
        RefreshList(refreshing = false, onRefresh = {}) {
            item { ErrorText(error.value) }
            item { OutlinedTextField(date.value, { date.value = it }, Modifier.fillMaxWidth(), label = { Text("Date (YYYY-MM-DD)") }, singleLine = true) }
            item { OutlinedTextField(hours.value, { hours.value = it }, Modifier.fillMaxWidth(), label = { Text("Hours") }, singleLine = true) }
            item { OutlinedTextField(description.value, { description.value = it }, Modifier.fillMaxWidth(), label = { Text("Description") }) }
            item {
                // Any vendorId with no matching customer, 0 included, shows as None.
                val customer = customers.value.find { it.id == vendorId.intValue }?.name ?: "None"
                TextButton(onClick = { pickCustomer.value = true }, modifier = Modifier.fillMaxWidth()) { Text("Customer: $customer") }
                if (pickCustomer.value) {
                    SearchablePickerDialog(
                        title = "Customer",
                        items = listOf<Pair<Int?, String>>(null to "None") + customers.value.map { it.id to it.name },
                        onDismiss = { pickCustomer.value = false },
                        onPick = { vendorId.intValue = it ?: 0; pickCustomer.value = false },
                    )
                }
            }
            item {
                val service = products.value.find { it.id == itemId.intValue }?.name ?: "None"
                // The picker only sets an id; this form has no choice that resets the service to
                // 0.
                ProductPickerField(label = "Service: $service", products = products.value) { itemId.intValue = it.id }
            }
            // Billable only means something with a customer to bill.
            if (vendorId.intValue > 0) item {
                Row {
                    Checkbox(checked = billable.value, onCheckedChange = { billable.value = it })
                    TextButton(onClick = { billable.value = !billable.value }) { Text("Billable") }
                }
            }
            item {
                Button(
                    onClick = {
                        scope.launch {
                            // The holders are passed rather than their values, so the save reads
                            // the fields as they are at the click.
                            logTimeSave(entryId, container, onDone, saving, error, contactId, hours, date, description, vendorId, itemId, billable)
                        }
                    },
                    enabled = !saving.value && loaded.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (saving.value) "Saving…" else "Save") }
            }
        }
    }
}
