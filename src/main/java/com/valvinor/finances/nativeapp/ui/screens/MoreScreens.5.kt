package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import java.util.Calendar
import kotlinx.coroutines.launch

@Composable
fun ContractorsScreen(container: AppContainer) {
    Refreshable(load = { container.contractorRepository.list() }) { state, reload ->
        when (state) {
            is LoadState.Loading -> LoadingBox()
            is LoadState.Error -> ErrorText(state.message + "\n\nSync your workspace from Settings first.")
            is LoadState.Ready -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                item { PageHeader("Contractors", "Contractor directory", actions = listOf("Refresh" to reload)) }

                // Keyed by id so rows keep their identity across reloads. Duplicate ids would
                // throw in the lazy list.
                items(state.data, key = { it.id }) { contractor ->
                    CompactRow(
                        title = contractor.name,
                        subtitle = contractor.businessName.ifBlank { contractor.email },
                        trailing = { StatusPill(contractor.status) }
                    )
                }
            }
        }
    }
}

@Composable
fun EmployeeScreen(
    container: AppContainer,
    onNavigate: (String) -> Unit
) {
    val scope = rememberCoroutineScope()
    var contractorCount by remember { mutableStateOf(0) }
    var necCount by remember { mutableStateOf(0) }
    var error by remember { mutableStateOf("") }
    // Captured once and remembered, so the year stays fixed while the screen is composed, even
    // across a year change.
    val year by remember {
        mutableStateOf(Calendar.getInstance().get(Calendar.YEAR))
    }
    var refreshing by remember { mutableStateOf(false) }

    fun refresh() {
        scope.launch {
            refreshing = true
            // Cleared first so a message from an earlier failure does not outlive a successful
            // reload.
            error = ""
            try {
                contractorCount = container.contractorRepository.list().size
                // Both counts load in one try. If the contractor list fails, neither count
                // changes. If only the NEC list fails, the new contractor count stays and the NEC
                // count keeps its previous value.
                necCount = container.nec1099Repository.list(year).size
            } catch (exc: Exception) {
                error = exc.message ?: "Could not load employees."
            } finally {
                // Reset in finally so a failed load still ends the refreshing state and allows
                // later refreshes.
                refreshing = false
            }
        }
    }

    ObserveLifecycle {
        // Skips the callback while a load is in progress, so lifecycle events do not start another
        // one.
        if (!refreshing) refresh()
    }

    RefreshList(refreshing = refreshing, onRefresh = { refresh() }) {
        item { ErrorText(error) }
        item { MetricRow("Contractors", contractorCount.toString()) }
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
