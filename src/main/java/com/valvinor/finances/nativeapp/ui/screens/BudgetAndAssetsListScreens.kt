/*
 * Two Compose screens load budget and asset data through the container's api and show it with a
 * way to refresh. Each screen remembers its own loaded data, error message and refreshing flag. A
 * local suspend load function fills these state values. It runs once when the screen first
 * composes, through LaunchedEffect, and again whenever the user refreshes, through a remembered
 * coroutine scope. Tapping a row passes that item's id to the caller's callback, and a null id
 * asks for a new budget item.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.AssetInfo
import com.valvinor.finances.nativeapp.data.BudgetItemInfo
import com.valvinor.finances.nativeapp.data.BudgetSnapshot
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.MetricRow
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import com.valvinor.finances.nativeapp.ui.components.SectionTitle
import com.valvinor.finances.nativeapp.util.Money

import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun BudgetScreen(
    container: AppContainer,
    onEditItem: (Int?) -> Unit = {},
    onBack: (() -> Unit)? = null,
) {
    // The snapshot stays null until the first successful load, so every budget section except the
    // error row stays hidden until then.
    val snapshot = remember { mutableStateOf<BudgetSnapshot?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // On failure the previous snapshot is kept and only the error message changes; the finally
    // block clears the refreshing flag even when the api call throws.
    suspend fun load() {
        refreshing.value = true
        try {
            snapshot.value = container.api.budget()
            error.value = null
        } catch (throwable: Throwable) {
            error.value = throwable.message ?: "Unknown error"
        } finally {
            refreshing.value = false
        }
    }

    // The Unit key makes the first load run once when the screen enters composition, not again on
    // each recomposition.
    LaunchedEffect(Unit) { load() }

    ScreenWithOptionalBack(
        title = "Budgets",
        onBack = onBack,
    ) {
        RefreshList(
            refreshing = refreshing.value,
            onRefresh = { scope.launch { load() } },
        ) {
            item { ErrorText(error.value) }
            val budgetSnapshot = snapshot.value
            if (budgetSnapshot != null) {
                // padStart gives the month two digits, so month 3 shows as "03" after the year and
                // a dash.
                item { SectionTitle("${budgetSnapshot.year}-${budgetSnapshot.month.toString().padStart(2, '0')}") }
                item { MetricRow("Expense", Money.format(budgetSnapshot.actualExpense), "Budget ${Money.format(budgetSnapshot.budgetExpense)}") }
                item { MetricRow("Income", Money.format(budgetSnapshot.actualIncome), "Budget ${Money.format(budgetSnapshot.budgetIncome)}") }
                // A null id opens the editor for a new item.
                item {
                    TextButton(onClick = { onEditItem(null) }, modifier = Modifier.fillMaxWidth()) { Text("Create new budget item") }
                }
                if (budgetSnapshot.items.isEmpty()) {
                    item { Text("No budget items yet.", modifier = Modifier.padding(12.dp)) }
                }
                // Keying rows by id keeps each row's identity when items are added or reordered,
                // so ids are expected to be unique within the list.
                items(budgetSnapshot.items, key = { it.id }) { item ->
                    TextButton(onClick = { onEditItem(item.id) }, modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.fillMaxWidth()) {
                            Text(text = item.name, modifier = Modifier.fillMaxWidth())
                            Text(text = "${item.type} • Planned ${Money.format(item.budget)}", modifier = Modifier.fillMaxWidth())
                            Text(text = "Actual ${Money.format(item.actual)}", modifier = Modifier.fillMaxWidth())
                            // Only an item whose type is exactly "expense" shows a percentage; any
                            // other type string shows the income label instead.
                            Text(text = if (item.type == "expense") "${item.percentConsumed}% consumed" else "Income tracking", modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun AssetsListScreen(
    container: AppContainer,
    onOpen: (Int) -> Unit = {},
    onCreate: () -> Unit = {},
    onBack: (() -> Unit)? = null,
) {
    val items = remember { mutableStateOf<List<AssetInfo>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    suspend fun load() {
        refreshing.value = true
        try {
            // The token is only checked for presence; when there is none, the list is cleared and
            // the api is not called at all.
            val token = container.tokenStore.getToken()
            if (token == null) {
                error.value = "No signed-in user"
                items.value = emptyList()
            } else {
                items.value = container.api.assets()
                error.value = null
            }
        } catch (throwable: Throwable) {
            error.value = throwable.message ?: "Unknown error"
        } finally {
            refreshing.value = false
        }
    }

    LaunchedEffect(Unit) { load() }

    ScreenWithOptionalBack(
        title = "Assets",
        onBack = onBack,
    ) {
        // Unlike the budget screen, these rows go straight into the screen body rather than into a
        // RefreshList, so the refreshing flag only changes the button label.
        ErrorText(error.value)
        TextButton(onClick = onCreate, modifier = Modifier.fillMaxWidth()) { Text("Create new asset") }
        if (items.value.isEmpty()) {
            Text("No assets yet.", modifier = Modifier.padding(12.dp))
        }
        // Rows have no keys here, so each one is composed in list order and matched by position.
        items.value.forEach { item ->
            TextButton(onClick = { onOpen(item.id) }, modifier = Modifier.fillMaxWidth()) {
                Text("${item.name} • ${Money.format(item.costBasis)}")
            }
        }
        TextButton(
            onClick = { scope.launch { load() } },
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The label reads "Refreshing…" from the moment load sets the flag until its finally
            // block clears it.
            Text(if (refreshing.value) "Refreshing…" else "Refresh")
        }
    }
}

// Share of the budget already spent, in whole percent (0 while nothing is budgeted).
private val BudgetItemInfo.percentConsumed: Int
    get() = if (budget > 0) (actual / budget * 100).roundToInt() else 0
