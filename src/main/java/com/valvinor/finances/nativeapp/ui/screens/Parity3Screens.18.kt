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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.BillTemplateDeleteItem(
    scope: CoroutineScope,
    container: AppContainer,
    templateId: Int?,
    onDone: () -> Unit,
    confirmDeleteState: MutableState<Boolean>,
    errorState: MutableState<String?>
) {
    // The first tap arms the confirmation; the second tap performs the delete.
    val onClick: () -> Unit = remember(scope, container, templateId, onDone) {
        {
            // The state is read when the tap happens, not when the lambda was remembered, so the
            // lambda sees the latest confirmation flag.
            if (isBillTemplateConfirmDelete(confirmDeleteState)) {
                scope.launch { deleteBillTemplate(container, templateId, onDone, errorState) }
            } else {
                setBillTemplateConfirmDelete(confirmDeleteState, true)
            }
        }
    }
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        // Reading the flag here makes the label recompose from "Delete template" to "Confirm
        // delete" after the first tap.
        Text(if (isBillTemplateConfirmDelete(confirmDeleteState)) "Confirm delete" else "Delete template")
    }
}

@Composable
fun TransferLinkScreen(container: AppContainer, txId: Int, onDone: () -> Unit, onBack: (() -> Unit)? = null) {
    val candidatesState = remember { mutableStateOf<List<BillLinkCandidateInfo>>(emptyList()) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val refreshingState = remember { mutableStateOf(false) }
    val linkingState = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on txId, so a new id cancels any load still running and starts a fresh one.
    LaunchedEffect(txId) { loadTransferCandidates(container, txId, refreshingState, errorState, candidatesState) }
    ScreenWithOptionalBack("Link transfer", onBack) { transferLinkContent(scope, container, txId, onDone, refreshingState, errorState, candidatesState, linkingState) }
}

private fun transferCandidatesValue(state: MutableState<List<BillLinkCandidateInfo>>): List<BillLinkCandidateInfo> = state.value
private fun setTransferCandidatesValue(state: MutableState<List<BillLinkCandidateInfo>>, value: List<BillLinkCandidateInfo>) { state.value = value }
private fun transferErrorValue(state: MutableState<String?>): String? = state.value
private fun setTransferErrorValue(state: MutableState<String?>, value: String?) { state.value = value }
private fun isTransferRefreshing(state: MutableState<Boolean>): Boolean = state.value
private fun setTransferRefreshing(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isTransferLinking(state: MutableState<Boolean>): Boolean = state.value
private fun setTransferLinking(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private suspend fun loadTransferCandidates(
    container: AppContainer,
    txId: Int,
    refreshingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    candidatesState: MutableState<List<BillLinkCandidateInfo>>
) {
    setTransferRefreshing(refreshingState, true)
    // Clears any earlier error so a stale message is not shown while this load runs.
    setTransferErrorValue(errorState, null)
    // On failure the previous candidate list stays in place. A failure whose message is null
    // leaves the error unset.
    try { setTransferCandidatesValue(candidatesState, container.api.transferCandidates(txId)) }
    catch (e: Exception) { setTransferErrorValue(errorState, e.message) }
    finally { setTransferRefreshing(refreshingState, false) }
}
