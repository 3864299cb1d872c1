/*
 * Three screens cover pay runs: a list, a form to create one, and the detail of one run with its
 * lines. The list and detail screens each keep their own state holders. A local suspend load()
 * sets refreshing, clears the error and calls container.api. Only a successful result replaces the
 * shown data, so a failed reload keeps what was already there. Pull-to-refresh runs the same
 * load() in the remembered scope. The create form holds the period and notes as plain strings and
 * passes those holders to createPayRunSave. Leaving each screen goes through the callbacks
 * onCreate, onOpen(id), onDone(id) and onBack.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.PayRunDetail
import com.valvinor.finances.nativeapp.data.PayRunInfo
import com.valvinor.finances.nativeapp.ui.components.EmptyState
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.MetricRow
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import com.valvinor.finances.nativeapp.ui.components.SectionTitle
import com.valvinor.finances.nativeapp.ui.components.TwoLineRow
import com.valvinor.finances.nativeapp.util.Money
import java.time.YearMonth
import kotlinx.coroutines.launch

/** Pay runs (`more/pay-runs`): newest period first; a row opens the run. */
@Composable
fun PayRunsScreen(container: AppContainer, onCreate: () -> Unit = {}, onOpen: (Int) -> Unit = {}, onBack: (() -> Unit)? = null) {
    // The list stays empty until the first successful load, and only a successful call ever
    // replaces it.
    val runs = remember { mutableStateOf<List<PayRunInfo>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    suspend fun load() {
        refreshing.value = true
        error.value = null
        // A null exception message leaves error null, which looks the same as no error. The
        // finally block clears refreshing after both success and failure.
        try { runs.value = container.api.payRuns() } catch (e: Exception) { error.value = e.message } finally { refreshing.value = false }
    }
    // The Unit key runs the first load once, when the screen enters composition, and not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }
    ScreenWithOptionalBack("Pay runs", onBack) {
        // The launched reload belongs to the remembered scope, so it is cancelled when the screen
        // leaves composition.
        RefreshList(refreshing = refreshing.value, onRefresh = { scope.launch { load() } }) {
            item { ErrorText(error.value) }
            item { Button(onClick = onCreate, modifier = Modifier.fillMaxWidth()) { Text("New pay run") } }
            // The empty state is hidden while a load runs, so the first fetch does not show "No
            // pay runs yet". After a failed first load, both the error and the empty state are
            // shown.
            if (runs.value.isEmpty() && !refreshing.value) item { EmptyState("No pay runs yet") }
            // Ids are the item keys, and LazyColumn throws on duplicate keys, so every run id must
            // be unique.
            items(runs.value, key = { it.id }) { run ->
                TwoLineRow("${run.periodStart} – ${run.periodEnd}", run.status, Money.format(run.grossTotal), onClick = { onOpen(run.id) })
            }
        }
    }
}

/** New pay run (`more/pay-runs/new`): the period (this month by default) and notes; the server computes the lines. */
@Composable
fun PayRunCreateScreen(container: AppContainer, onDone: (Int) -> Unit, onBack: (() -> Unit)? = null) {
    // The month is remembered, so the default period stays fixed at the month of first composition
    // even if the screen stays open into the next month.
    val month = remember { YearMonth.now() }
    // Dates are held as ISO text from LocalDate.toString. Edits are not parsed or checked on this
    // screen.
    val start = remember { mutableStateOf(month.atDay(1).toString()) }
    val end = remember { mutableStateOf(month.atEndOfMonth().toString()) }
    val notes = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    ScreenWithOptionalBack("New pay run", onBack) {
        // The list always gets refreshing false and an empty onRefresh, so a refresh gesture does
        // nothing on this form.
        RefreshList(refreshing = false, onRefresh = {}) {
            item { ErrorText(error.value) }
            item { OutlinedTextField(start.value, { start.value = it }, Modifier.fillMaxWidth(), label = { Text("Period start (YYYY-MM-DD)") }, singleLine = true) }
            item { OutlinedTextField(end.value, { end.value = it }, Modifier.fillMaxWidth(), label = { Text("Period end (YYYY-MM-DD)") }, singleLine = true) }
            item { OutlinedTextField(notes.value, { notes.value = it }, Modifier.fillMaxWidth(), label = { Text("Notes") }) }
            item {
                // This screen never writes saving itself. It passes saving to createPayRunSave,
                // and the button stays disabled while saving is true.
                Button(
                    onClick = { scope.launch { createPayRunSave(container, onDone, saving, error, start, end, notes) } },
                    enabled = !saving.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Create pay run") }
            }
        }
    }
}

/** A pay run (`more/pay-runs/{id}`) with its lines: hours × pay rate (or salary) per worker. */
@Composable
fun PayRunDetailScreen(container: AppContainer, payRunId: Int, onBack: (() -> Unit)? = null) {
    // While detail is null, none of the run rows or line rows are added. Only the error row can
    // appear.
    val detail = remember { mutableStateOf<PayRunDetail?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    suspend fun load() {
        refreshing.value = true
        error.value = null
        try { detail.value = container.api.payRun(payRunId) } catch (e: Exception) { error.value = e.message } finally { refreshing.value = false }
    }
    // A new payRunId starts a new load. The previous run's detail stays on screen until the new
    // one arrives or the load fails.
    LaunchedEffect(payRunId) { load() }
    ScreenWithOptionalBack("Pay run", onBack) {
        RefreshList(refreshing = refreshing.value, onRefresh = { scope.launch { load() } }) {
            item { ErrorText(error.value) }
            detail.value?.let { d ->
                item { MetricRow("Period", "${d.payRun.periodStart} – ${d.payRun.periodEnd}") }
                item { MetricRow("Status", d.payRun.status) }
                item { MetricRow("Gross total", Money.format(d.payRun.grossTotal), d.payRun.notes) }
                item { SectionTitle("Lines") }
                if (d.lines.isEmpty()) item { EmptyState("No hours in this period") }
                // A non-null salaryAmount wins over hours. Otherwise the basis reads "<hours> h ×
                // <formatted rate>", with "no rate" when payRate is null. For example, 10 hours
                // with no rate gives "10 h × no rate".
                items(d.lines, key = { it.id }) { line ->
                    val basis = line.salaryAmount?.let { "Salary ${Money.format(it)}" }
                        ?: "${line.hours} h × ${line.payRate?.let { Money.format(it) } ?: "no rate"}"
                    // A line with no workerName is labelled by its contact, so contactId 7 shows
                    // "Worker #7". The formatted grossAmount is the third value.
                    TwoLineRow(line.workerName ?: "Worker #${line.contactId}", basis, Money.format(line.grossAmount))
                }
            }
        }
    }
}
