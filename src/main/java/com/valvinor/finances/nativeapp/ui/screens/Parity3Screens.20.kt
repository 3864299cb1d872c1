package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.BillLinkCandidateInfo
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import com.valvinor.finances.nativeapp.ui.components.EmptyText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun loadInvoiceLinkCandidates(
    container: AppContainer,
    invoiceId: Int,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    items: MutableState<List<BillLinkCandidateInfo>>,
) {
    setRefreshing(refreshing, true)
    // Clears the previous error before retrying, so an old message doesn't outlive a successful
    // reload.
    setError(error, null)
    try {
        setCandidates(items, container.api.invoiceLinkCandidates(invoiceId))
    } catch (requestFailure: Exception) {
        setError(error, requestFailure.message)
    } finally {
        // Runs after failures too, so the refresh indicator never stays on.
        setRefreshing(refreshing, false)
    }
}

@Composable
private fun InvoiceLinkContent(
    scope: CoroutineScope,
    container: AppContainer,
    invoiceId: Int,
    onDone: () -> Unit,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    items: MutableState<List<BillLinkCandidateInfo>>,
    linking: MutableState<Boolean>,
) {
    val isRefreshing = refreshingOf(refreshing)
    // Keyed on invoiceId so the refresh never fetches candidates for a previous invoice.
    val refresh: () -> Unit = remember(scope, container, invoiceId) {
        { scope.launch { loadInvoiceLinkCandidates(container, invoiceId, refreshing, error, items) } }
    }
    RefreshList(refreshing = isRefreshing, onRefresh = refresh) {
        item { ErrorText(errorOf(error)) }
        val fetchedItems = candidatesOf(items)
        val fetchError = errorOf(error)
        val isFetching = refreshingOf(refreshing)
        // The empty message appears only after a load finishes without error, so a failed or
        // running fetch is never shown as "no candidates".
        if (fetchedItems.isEmpty() && fetchError == null && !isFetching) {
            item { EmptyText("Нет кандидатов для связывания.") }
        }
        items(fetchedItems.size, key = { idx -> fetchedItems[idx].id }) { idx ->
            InvoiceLinkCandidateItem(fetchedItems[idx], scope, container, invoiceId, onDone, linking, error)
        }
    }
}

@Composable
private fun InvoiceLinkCandidateItem(
    candidate: BillLinkCandidateInfo,
    scope: CoroutineScope,
    container: AppContainer,
    invoiceId: Int,
    onDone: () -> Unit,
    linking: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MoneyListItem(
            modifier = Modifier.weight(1f),
            money = candidate.series + candidate.number,
            title = candidate.supplier.ifBlank { "—" },
            subtitle = "${formatDate(candidate.date)} · ${candidate.filenamesCount} файлов",
            status = candidate.note,
        )
        Button(
            enabled = !linking.value,
            onClick = {
                linking.value = true
                scope.launch {
                    try {
                        container.api.linkInvoiceBill(invoiceId, candidate.id)
                        onDone()
                    } catch (requestFailure: Exception) {
                        error.value = requestFailure.message
                        // The flag is reset only on failure. On success it stays true, so every
                        // button stays disabled until onDone takes effect.
                        linking.value = false
                    }
                }
            },
        ) { Text("Связать") }
    }
}
