/*
 * Loads the bank credits that can be linked to one invoice and shows them in a pull-to-refresh
 * list. The suspend loader writes the refreshing flag, error and candidates into MutableState
 * holders owned by the caller, and the composable reads the same holders to draw an error row, an
 * empty row or one InvoiceLinkItem per candidate.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.BillLinkCandidateInfo
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import com.valvinor.finances.nativeapp.ui.components.EmptyText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun loadInvoiceLinkCandidates(
    container: AppContainer,
    invoiceId: Int,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    items: MutableState<List<BillLinkCandidateInfo>>,
) {
    setLinkRefreshing(refreshing, true)
    // Clearing the old error first keeps a stale message from showing during a reload.
    setError(error, null)
    try {
        setCandidates(items, container.api.invoiceLinkCandidates(invoiceId))
    } catch (requestFailure: Exception) {
        setError(error, requestFailure.message)
    } finally {
        // Runs even when the request throws, so the refreshing flag is reset after a failure too.
        setLinkRefreshing(refreshing, false)
    }
}

@Composable
internal fun InvoiceLinkContent(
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
    // Remembered per scope, container and invoiceId so recompositions reuse one lambda.
    val refresh: () -> Unit = remember(scope, container, invoiceId) {
        { scope.launch { loadInvoiceLinkCandidates(container, invoiceId, refreshing, error, items) } }
    }
    RefreshList(refreshing = isRefreshing, onRefresh = refresh) {
        item { ErrorText(errorOf(error)) }
        val fetchedItems = candidatesOf(items)
        val fetchError = errorOf(error)
        val isFetching = refreshingOf(refreshing)
        // All three conditions keep the empty message hidden while loading or after a failure.
        if (fetchedItems.isEmpty() && fetchError == null && !isFetching) {
            item { EmptyText("No bank credits to link.") }
        }
        // Keying rows by candidate id lets row state follow its candidate when the list changes.
        items(fetchedItems.size, key = { idx -> fetchedItems[idx].id }) { idx ->
            InvoiceLinkItem(fetchedItems[idx], scope, container, invoiceId, onDone, linking, error)
        }
    }
}
