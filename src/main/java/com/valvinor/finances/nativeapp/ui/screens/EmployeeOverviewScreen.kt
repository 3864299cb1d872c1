/*
 * Shows a refreshable employee summary. A one-time effect and the pull-to-refresh callback both
 * run the same local load, which fetches a triple from the API and copies it into remembered state
 * that the list reads. Load clears the error before the request and always resets the refreshing
 * flag afterwards, so a failure keeps the previous counts and shows an error card above them.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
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
import com.valvinor.finances.nativeapp.ui.components.ErrorCard
import com.valvinor.finances.nativeapp.ui.components.MetricRow
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import com.valvinor.finances.nativeapp.ui.components.TwoLineRow
import kotlinx.coroutines.launch

@Composable
fun EmployeeOverviewScreen(container: AppContainer, onNavigate: (String) -> Unit = {}, onBack: (() -> Unit)? = null) {
    var contractors by remember { mutableStateOf(0) }
    var necCount by remember { mutableStateOf(0) }
    var necYear by remember { mutableStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    suspend fun load() { refreshing = true; error = null
        // The triple is read by position: first is the contractor count, second the filed count,
        // third the year.
        try { val data = container.api.employeeOverview(); contractors = data.first; necCount = data.second; necYear = data.third } catch (e: Exception) { error = e.message } finally { refreshing = false }
    }
    // The constant Unit key runs the first load only when the screen enters composition, not on
    // each recomposition.
    LaunchedEffect(Unit) { load() }

    ScreenWithOptionalBack("Employee", onBack) {
    // onRefresh is not a suspend callback, so load is launched in the composition-bound scope.
    RefreshList(refreshing, onRefresh = { scope.launch { load() } }) {
        error?.let { item { ErrorCard(it) } }
        item { MetricRow("1099 Contractors", "$contractors") }
        // A year of 0, the initial value or what the API returned, shows a dash instead of a
        // number.
        item { MetricRow("1099-NEC Filed (${if (necYear != 0) necYear else "—"})", "$necCount") }
        item { Spacer(Modifier.height(8.dp)) }
        item { TwoLineRow("1099 Contractors", "", onClick = { onNavigate("more/contractors") }) }
        item { TwoLineRow("Year-End 1099 Wizard", "", onClick = { onNavigate("more/1099-nec") }) }
    }
    }
}
