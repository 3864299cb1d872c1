/*
 * Shows a screen for linking a bank payment to an invoice. It remembers four state holders
 * (candidate list, error text, refreshing and linking flags), calls the loader for the current
 * invoice, and passes the same holders and a coroutine scope to the content. The accessors below
 * read or write those holders.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.BillLinkCandidateInfo

@Composable
fun InvoiceLinkScreen(
    container: AppContainer,
    invoiceId: Int,
    onDone: () -> Unit,
    onBack: (() -> Unit)? = null,
) {
    // Holders survive recomposition; passing them rather than their values lets callees change
    // what the screen shows.
    val candidates = remember { mutableStateOf<List<BillLinkCandidateInfo>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val linking = remember { mutableStateOf(false) }
    // Coroutines launched from this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Keyed on invoiceId, so loading runs once at first composition and restarts, cancelling the
    // previous run, when invoiceId changes.
    LaunchedEffect(invoiceId) {
        loadInvoiceLinkCandidates(container, invoiceId, refreshing, error, candidates)
    }

    ScreenWithOptionalBack("Link bank payment", onBack) {
        InvoiceLinkContent(scope, container, invoiceId, onDone, refreshing, error, candidates, linking)
    }
}

internal fun candidatesOf(candidates: MutableState<List<BillLinkCandidateInfo>>): List<BillLinkCandidateInfo> {
    return candidates.value
}

internal fun setCandidates(candidates: MutableState<List<BillLinkCandidateInfo>>, list: List<BillLinkCandidateInfo>) {
    candidates.value = list
}

private fun invoiceLinkError(error: MutableState<String?>): String? {
    return error.value
}

fun setInvoiceLinkError(error: MutableState<String?>, s: String?) {
    error.value = s
}

internal fun refreshingOf(refreshing: MutableState<Boolean>): Boolean {
    return refreshing.value
}

internal fun setLinkRefreshing(refreshing: MutableState<Boolean>, z: Boolean) {
    refreshing.value = z
}

fun isInvoiceLinking(linking: MutableState<Boolean>): Boolean {
    return linking.value
}

fun setInvoiceLinking(linking: MutableState<Boolean>, z: Boolean) {
    linking.value = z
}
