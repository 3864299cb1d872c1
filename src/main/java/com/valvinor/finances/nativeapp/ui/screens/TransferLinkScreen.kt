/*
 * Shows the candidates a transaction can be linked to, and reloads them when asked.
 * TransferLinkScreen owns four remembered states (candidates, error, refreshing, linking) and
 * passes them down to the content. A load runs once for each txId through LaunchedEffect and again
 * on each refresh through the screen's coroutine scope. Refreshes call loadTransferCandidates,
 * which fills the list, the error and the refreshing flag that the content reads to decide which
 * rows to show.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.BillLinkCandidateInfo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList

@Composable
fun TransferLinkScreen(container: AppContainer, txId: Int, onDone: () -> Unit, onBack: (() -> Unit)? = null) {
    // Remembered without a key, so when txId changes the old list stays visible until a load for
    // the new id succeeds, and a failed load leaves the previous id's candidates in place.
    val candidatesState = remember { mutableStateOf<List<BillLinkCandidateInfo>>(emptyList()) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val refreshingState = remember { mutableStateOf(false) }
    val linkingState = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on txId: a change cancels the running effect and starts it again for the new id, and
    // the effect's own coroutine scope is passed to the task.
    LaunchedEffect(txId) { TransferLinkLoadTask(container, txId, refreshingState, errorState, candidatesState)(this) }
    ScreenWithOptionalBack("Link transfer", onBack) { TransferLinkScreenContent(scope, container, txId, onDone, refreshingState, errorState, candidatesState, linkingState) }
}

/**
 * Thin accessors over the states; reading .value during composition makes the caller recompose
 * when that state changes.
 */
private fun transferCandidatesValue(state: MutableState<List<BillLinkCandidateInfo>>): List<BillLinkCandidateInfo> = state.value
private fun setTransferCandidatesValue(state: MutableState<List<BillLinkCandidateInfo>>, value: List<BillLinkCandidateInfo>) { state.value = value }
private fun transferErrorValue(state: MutableState<String?>): String? = state.value
private fun setTransferErrorValue(state: MutableState<String?>, value: String?) { state.value = value }
private fun isTransferRefreshing(state: MutableState<Boolean>): Boolean = state.value
private fun setTransferRefreshing(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isTransferLinking(state: MutableState<Boolean>): Boolean = state.value
private fun setTransferLinking(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal suspend fun loadTransferCandidates(
    container: AppContainer,
    txId: Int,
    refreshingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    candidatesState: MutableState<List<BillLinkCandidateInfo>>
) {
    // Set before the request so RefreshList shows its indicator and the empty message is held back
    // while loading.
    setTransferRefreshing(refreshingState, true)
    // Cleared first so an old error is not shown next to results, and so a failed load shows only
    // the new message.
    setTransferErrorValue(errorState, null)
    // On failure the previous candidate list stays in place. A failure whose message is null
    // leaves the error unset. A cancelled load was replaced by a newer one (or left with the
    // screen), which owns the error and refreshing states.
    try { setTransferCandidatesValue(candidatesState, container.api.transferCandidates(txId)) }
    catch (e: CancellationException) { throw e }
    catch (e: Exception) { setTransferErrorValue(errorState, e.message) }
    finally { if (currentCoroutineContext().isActive) setTransferRefreshing(refreshingState, false) }
}

// Content of TransferLinkScreen: a refreshable list of candidates the transfer can be linked to.
@Composable
fun TransferLinkScreenContent(
    scope: CoroutineScope,
    container: AppContainer,
    txId: Int,
    onDone: () -> Unit,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    candidates: MutableState<List<BillLinkCandidateInfo>>,
    linking: MutableState<Boolean>,
) {
    RefreshList(
        isTransferRefreshing(refreshing),
        {
            // Launched in the remembered scope, so a refresh is cancelled when the screen leaves
            // composition but not when the LaunchedEffect restarts, and it can run alongside a
            // load already in progress.
            scope.launch {
                loadTransferCandidates(container, txId, refreshing, error, candidates)
            }
        },
    ) {
        // The error row is always emitted first; ErrorText is given null when there is no error.
        item(content = { ErrorText(transferErrorValue(error)) })
        // Example: an empty list with a null error and refreshing false shows "Nothing to link.";
        // with an error set only the error row appears, and during a load the empty case shows
        // nothing.
        if (transferCandidatesValue(candidates).isEmpty() && transferErrorValue(error) == null) {
            if (!isTransferRefreshing(refreshing)) {
                item(content = { Text("Nothing to link.") })
            }
        }
        // Rows are keyed by candidate id, so ids must be unique in the list; Compose rejects
        // duplicate keys. Tapping a row links it (TransferLinkConfirm).
        TransferLinkContent(transferCandidatesValue(candidates), scope, container, txId, onDone, linking, error)
    }
}
