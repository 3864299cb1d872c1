/*
 * Shows a finance dashboard with shortcut buttons, loading a snapshot from the container's offline
 * source when the screen first appears and again on each refresh request. The suspend load
 * function writes the remembered state values, and the list content lambda reads them when it
 * runs. Sections appear only when the snapshot's matching show flags are set, and each button
 * passes a route string to onNavigate.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.DashboardSnapshot
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.MetricRow
import com.valvinor.finances.nativeapp.ui.components.OfflineBanner
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import com.valvinor.finances.nativeapp.util.Money
import kotlinx.coroutines.launch

@Composable
fun HomeScreen(container: AppContainer, onNavigate: (String) -> Unit) {
    var dashboard by remember { mutableStateOf<DashboardSnapshot?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var fromCache by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Clears any earlier error before fetching. On an exception the previous dashboard stays, and
    // the message is shown, or a fallback text if the message is null. The finally block resets
    // refreshing on success and on failure.
    suspend fun load() {
        refreshing = true
        error = null
        try {
            val result = container.offline.dashboard()
            dashboard = result.data
            fromCache = result.fromCache
        } catch (e: Exception) {
            error = e.message ?: "Failed to load"
        } finally {
            refreshing = false
        }
    }

    // Keyed on Unit, so this first load runs once on entering composition, not on later
    // recompositions.
    LaunchedEffect(Unit) { load() }

    // Each refresh starts a new coroutine in the screen's scope. Remembering the lambda keeps one
    // instance unless scope or container changes.
    val onRefresh: () -> Unit = remember(scope, container) { { scope.launch { load() } } }
    // Remembered only on onNavigate, yet the delegated state values are read each time the lambda
    // runs, not when it is created.
    val content: LazyListScope.() -> Unit = remember(onNavigate) {
        {
            item { OfflineBanner(fromCache) }
            item { ErrorText(error) }
            // Before the first load succeeds, dashboard is null and only the banner and error rows
            // are emitted.
            dashboard?.let { d ->
                if (d.showBanking) {
                    item {
                        MetricRow(
                            "Cash", Money.format(d.cashTotal),
                            "Income ${Money.format(d.monthIncome)} · Expenses ${Money.format(d.monthExpenses)} MTD",
                        )
                    }
                }
                if (d.showCustomer) {
                    item { MetricRow("Open invoices", d.openInvoiceCount.toString(), Money.format(d.openInvoiceTotal)) }
                }
                if (d.showVendor) {
                    item { MetricRow("Pending bills", d.pendingBillCount.toString(), Money.format(d.pendingBillTotal)) }
                }
                // This heading is added whenever a snapshot exists, even if all three show flags
                // are false.
                item { Text("Quick actions", style = MaterialTheme.typography.titleSmall) }
                if (d.showBanking) {
                    item {
                        // Remembering the click lambda on onNavigate gives the button the same
                        // instance across recompositions of this item.
                        val onBanking = remember(onNavigate) { { onNavigate("banking") } }
                        TextButton(onClick = onBanking, modifier = Modifier.fillMaxWidth()) { Text("Record transaction") }
                    }
                }
                if (d.showCustomer) {
                    item {
                        val onCustomer = remember(onNavigate) { { onNavigate("customer") } }
                        TextButton(onClick = onCustomer, modifier = Modifier.fillMaxWidth()) { Text("Create invoice") }
                    }
                }
                if (d.showVendor) {
                    item {
                        val onVendor = remember(onNavigate) { { onNavigate("vendor") } }
                        TextButton(onClick = onVendor, modifier = Modifier.fillMaxWidth()) { Text("Create bill") }
                    }
                }
            }
        }
    }

    RefreshList(refreshing = refreshing, onRefresh = onRefresh, content = content)
}
