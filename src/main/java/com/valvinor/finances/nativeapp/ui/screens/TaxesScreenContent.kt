/*
 * Renders the body of the taxes screen inside a RefreshList: an error line, an optional message, a
 * form for a new year, and one row per filing. All state is passed in as MutableState holders, so
 * the caller owns it, and this code only reads and writes their values. A pull to refresh launches
 * TaxesLoadAction in the given scope. Create first sets the creating flag and clears the message,
 * then launches TaxesCreateAction with the same holders. Tapping a row hands the filing to
 * TaxesOpenAction with onOpen.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.TaxFilingInfo
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import com.valvinor.finances.nativeapp.ui.components.EmptyState
import com.valvinor.finances.nativeapp.ui.components.TwoLineRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Body of the taxes screen: a refreshable list with the new-filing form and the filings.
@Composable
internal fun TaxesScreenContent(
    scope: CoroutineScope,
    container: AppContainer,
    onOpen: (Int) -> Unit,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    itemsState: MutableState<List<TaxFilingInfo>>,
    message: MutableState<String?>,
    newYear: MutableState<String>,
    creating: MutableState<Boolean>,
) {
    // Each call launches a new coroutine. The lambda is kept across recompositions until scope or
    // container changes, and it reads the state holders only when it runs.
    val onRefresh: () -> Unit = remember(scope, container) { { scope.launch(block = TaxesLoadAction(container, refreshing, error, itemsState)) } }
    val listContent: LazyListScope.() -> Unit = remember(scope, container, onOpen) {
        {
            item { ErrorText(taxesError(error)) }
            taxesMessage(message)?.let { item { Text(it) } }
            item { Text("New year") }
            item {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    OutlinedTextField(
                        value = taxesNewYear(newYear),
                        // Keep only digits, at most four of them.
                        onValueChange = { value -> setTaxesNewYear(newYear, value.filter { it.isDigit() }.take(4)) },
                        modifier = Modifier.weight(1f).padding(end = 8.dp),
                        label = { Text("Year") },
                        singleLine = true,
                    )
                    // Create is enabled only for exactly four digits with no create in progress.
                    // So "1234" enables it, but "123" or any input while creating does not.
                    val canCreate = !taxesCreating(creating) && taxesNewYear(newYear).length == 4
                    val onCreate: () -> Unit = remember(scope, container, onOpen) {
                        {
                            // Setting creating before the launch disables the button on the next
                            // recomposition, and clearing the message keeps an earlier result from
                            // showing during the new attempt.
                            setTaxesCreating(creating, true)
                            setTaxesMessage(message, null)
                            scope.launch(block = TaxesCreateAction(container, onOpen, newYear, message, refreshing, error, itemsState, creating))
                        }
                    }
                    Button(onClick = onCreate, enabled = canCreate) {
                        // While creating, the button label is replaced by an ellipsis.
                        Text(if (taxesCreating(creating)) "…" else "Create")
                    }
                }
            }
            item { Text("Filings") }
            val items = taxesItems(itemsState)
            // The empty state appears only when nothing is loaded, no error is shown and no
            // refresh is running. An empty list during a refresh therefore shows no placeholder.
            if (items.isEmpty() && taxesError(error) == null && !taxesRefreshing(refreshing)) {
                item { EmptyState("No tax filings") }
            }
            // Keying by taxFilingId keeps each row's identity stable when a refresh reorders or
            // replaces the list.
            items(items.size, key = { index -> taxFilingId(items[index]) }) { index ->
                TaxRow(items[index], onOpen)
            }
        }
    }
    RefreshList(refreshing = taxesRefreshing(refreshing), onRefresh = onRefresh, content = listContent)
}

// Reads and writes of the taxes screen's states.
private fun taxesError(error: MutableState<String?>): String? = error.value
private fun taxesMessage(message: MutableState<String?>): String? = message.value
private fun taxesNewYear(newYear: MutableState<String>): String = newYear.value
private fun setTaxesNewYear(newYear: MutableState<String>, value: String) { newYear.value = value }
private fun taxesCreating(creating: MutableState<Boolean>): Boolean = creating.value
private fun setTaxesCreating(creating: MutableState<Boolean>, value: Boolean) { creating.value = value }
private fun setTaxesMessage(message: MutableState<String?>, value: String?) { message.value = value }
private fun taxesItems(items: MutableState<List<TaxFilingInfo>>): List<TaxFilingInfo> = items.value
private fun taxesRefreshing(refreshing: MutableState<Boolean>): Boolean = refreshing.value

@Composable
private fun TaxRow(filing: TaxFilingInfo, onOpen: (Int) -> Unit) {
    // A new action is built only when the filing or onOpen changes.
    val onOpenFiling: () -> Unit = remember(filing, onOpen) { TaxesOpenAction(onOpen, filing) }
    // The tax year is the first line of the row and the status is the second.
    TwoLineRow(filing.taxYear.toString(), filing.status, onClick = onOpenFiling)
}
