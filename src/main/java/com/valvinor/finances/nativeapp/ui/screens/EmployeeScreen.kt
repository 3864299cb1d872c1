/*
 * Two Compose screens for the employee area. The contractor list loads through the generic
 * Refreshable helper, which keys a LaunchedEffect on an attempt counter. Bumping that counter
 * restarts the load and walks the state through Loading to Ready or Error, and the caller's
 * content renders whichever state it reaches. EmployeeScreen keeps its own state instead: refresh
 * launches the overview request in a remembered coroutine scope and sets refreshing around it for
 * RefreshList. Each button leaves the hub by passing a route string to onNavigate.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.unit.dp
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.MetricRow
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import com.valvinor.finances.nativeapp.ui.components.TwoLineRow
import java.util.Calendar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun ContractorsScreen(container: AppContainer) {
    // The reload lambda handed to the content increments Refreshable's attempt counter, so the
    // Refresh row re-runs contractors().
    Refreshable(load = { container.api.contractors() }) { state, reload ->
        when (state) {
            is LoadState.Loading -> CircularProgressIndicator()
            is LoadState.Error -> ErrorText(state.message + "\n\nSync your workspace from Settings first.")
            is LoadState.Ready -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                item { TwoLineRow("Contractors", "Contractor directory", "Refresh", onClick = reload) }

                // Keys come from contractor ids, and LazyColumn rejects duplicate keys, so ids
                // must be unique within the list.
                items(state.data, key = { it.id }) { contractor ->
                    TwoLineRow(
                        primary = contractor.name,
                        secondary = contractor.businessName.orEmpty().ifBlank { contractor.email.orEmpty() },
                        trailing = contractor.city.orEmpty()
                    )
                }
            }
        }
    }
}

@Composable
fun EmployeeScreen(
    container: AppContainer,
    onNavigate: (String) -> Unit,
    onBack: (() -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    var contractorCount by remember { mutableStateOf(0) }
    var necCount by remember { mutableStateOf(0) }
    var error by remember { mutableStateOf("") }
    // Starts at the device's year; each load replaces it with the NEC year the counts belong to.
    var year by remember {
        mutableStateOf(Calendar.getInstance().get(Calendar.YEAR))
    }
    var refreshing by remember { mutableStateOf(false) }

    // Every call launches a separate coroutine in the screen's scope, and pull-to-refresh and the
    // initial effect both call it.
    fun refresh() {
        scope.launch {
            refreshing = true
            error = ""
            try {
                // One request gives both counts, so a failure leaves both at their previous values.
                val overview = container.api.employeeOverview()
                // The overview's first value is the contractor count, the second is the NEC count
                // and the third is the NEC year.
                contractorCount = overview.first
                necCount = overview.second
                year = overview.third
            } catch (exc: Exception) {
                // A failure with no message still shows a fixed fallback text.
                error = exc.message ?: "Could not load employees."
            } finally {
                // This runs on success and failure alike, so the refreshing indicator is always
                // cleared once the request ends.
                refreshing = false
            }
        }
    }

    // Loads once on entry; skipped while a load is already in progress.
    LaunchedEffect(Unit) {
        if (!refreshing) refresh()
    }

    ScreenWithOptionalBack("Employee", onBack) {
    RefreshList(refreshing = refreshing, onRefresh = { refresh() }) {
        item { ErrorText(error) }
        item { MetricRow("Contractors", contractorCount.toString()) }
        // The label shows the year returned by the latest successful load, or the device year
        // until one succeeds.
        item { MetricRow("1099-NEC ($year)", necCount.toString()) }
        item {
            TextButton(onClick = { onNavigate("more/1099-nec") }, modifier = Modifier.fillMaxWidth()) {
                Text("1099-NEC forms")
            }
        }
        item {
            TextButton(onClick = { onNavigate("more/contractors") }, modifier = Modifier.fillMaxWidth()) {
                Text("Contractors")
            }
        }

        item {
            TextButton(onClick = { onNavigate("more/timesheets") }, modifier = Modifier.fillMaxWidth()) {
                Text("Timesheets")
            }
        }

        item {
            TextButton(onClick = { onNavigate("more/pay-runs") }, modifier = Modifier.fillMaxWidth()) {
                Text("Pay runs")
            }
        }

        item {
            TextButton(onClick = { onNavigate("more/employees") }, modifier = Modifier.fillMaxWidth()) {
                Text("Employees")
            }
        }

        item {
            TextButton(onClick = { onNavigate("more/w2") }, modifier = Modifier.fillMaxWidth()) {
                Text("W-2 forms")
            }
        }

    }
    }
}

// Runs [load] on entry and again on each reload, handing [content] the load's state.
@Composable
private fun <T> Refreshable(load: suspend () -> T, content: @Composable (LoadState<T>, () -> Unit) -> Unit) {
    var attempt by remember { mutableStateOf(0) }
    var state by remember { mutableStateOf<LoadState<T>>(LoadState.Loading) }
    // Changing attempt cancels the running effect and starts a new one, so only the latest load
    // can write state.
    LaunchedEffect(attempt) {
        // Resetting to Loading makes a reload show the spinner again instead of the previous list.
        state = LoadState.Loading
        state = try {
            LoadState.Ready(load())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LoadState.Error(e.message ?: "Could not load.")
        }
    }
    // Each reload bumps attempt by one, for example from 0 to 1, which is the key change that
    // relaunches the effect above.
    content(state) { attempt++ }
}

/**
 * Because T is covariant (out), Loading and Error, typed as LoadState<Nothing>, can be stored in a
 * LoadState<T> of any T.
 */
private sealed interface LoadState<out T> {
    data object Loading : LoadState<Nothing>
    data class Error(val message: String) : LoadState<Nothing>
    data class Ready<T>(val data: T) : LoadState<T>
}
