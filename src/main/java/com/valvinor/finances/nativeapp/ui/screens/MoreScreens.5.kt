package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import java.util.Calendar
import kotlinx.coroutines.launch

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

    fun refresh() {
        scope.launch {
            refreshing = true
            // Cleared first so a message from an earlier failure does not outlive a successful
            // reload.
            error = ""
            try {
                // One request gives both counts, so a failure leaves both at their previous values.
                val overview = container.api.employeeOverview()
                contractorCount = overview.first
                necCount = overview.second
                year = overview.third
            } catch (exc: Exception) {
                error = exc.message ?: "Could not load employees."
            } finally {
                // Reset in finally so a failed load still ends the refreshing state and allows
                // later refreshes.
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
