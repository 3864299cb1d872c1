/*
 * Shows the budget items from container.api.budget(), loading once when the screen enters
 * composition and again on each pull-to-refresh. Both loads write the same three remembered state
 * values, so the list, the spinner and the error card recompose from whichever load finished last.
 * A failed load sets the error but leaves the previous snapshot in place.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.BudgetSnapshot
import com.valvinor.finances.nativeapp.ui.components.ErrorCard
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import com.valvinor.finances.nativeapp.ui.components.TwoLineRow
import com.valvinor.finances.nativeapp.util.Money
import kotlinx.coroutines.launch

@Composable
fun BudgetScreen(
    container: AppContainer,
    onEditItem: (Int) -> Unit = {},
    onBack: (() -> Unit)? = null,
) {
    // Stays null until the first successful load, and the list renders empty until then.
    var snapshot by remember { mutableStateOf<BudgetSnapshot?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The Unit key runs this load once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        refreshing = true
        error = null
        try {
            snapshot = container.api.budget()
        } catch (throwable: Exception) {
            error = throwable.message
        } finally {
            refreshing = false
        }
    }

    ScreenWithOptionalBack(title = "Budget", onBack = onBack) {
        RefreshList(
            refreshing = refreshing,
            onRefresh = {
                scope.launch {
                    // onRefresh is not a suspend lambda, so the load runs in the composition's
                    // scope and is cancelled if the screen leaves.
                    refreshing = true
                    error = null
                    try {
                        snapshot = container.api.budget()
                    } catch (throwable: Exception) {
                        error = throwable.message
                    } finally {
                        refreshing = false
                    }
                }
            },
        ) {
            // Always the first item; it receives null when the last load succeeded.
            item { ErrorCard(error) }
            // Keying by id keeps each row's identity across refreshes, so ids must be unique.
            items(snapshot?.items.orEmpty(), key = { it.id }) { item ->
                val tone = when {
                    // Exact comparison: a variance of 12.5 takes tertiary and -3 takes secondary.
                    // NaN fails both tests and also falls to secondary.
                    item.variance == 0.0 -> MaterialTheme.colorScheme.primaryContainer
                    item.variance > 0 -> MaterialTheme.colorScheme.tertiaryContainer
                    else -> MaterialTheme.colorScheme.secondaryContainer
                }
                TwoLineRow(
                    primary = Money.format(item.variance),
                    secondary = item.name,
                    trailing = "planned ${Money.format(item.budget)}",
                    modifier = Modifier.background(tone),
                    onClick = { onEditItem(item.id) },
                )
            }
        }
    }
}
