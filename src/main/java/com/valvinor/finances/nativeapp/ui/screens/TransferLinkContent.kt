package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.BillLinkCandidateInfo
import com.valvinor.finances.nativeapp.ui.components.TwoLineRow
import com.valvinor.finances.nativeapp.util.Money

import kotlinx.coroutines.CoroutineScope

/**
 * Each row: the candidate's description, "date · account", and the signed amount.
 * Tapping links [txId] to that candidate.
 */
internal fun LazyListScope.TransferLinkContent(
    candidates: List<BillLinkCandidateInfo>,
    scope: CoroutineScope,
    container: AppContainer,
    txId: Int,
    onDone: () -> Unit,
    linking: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Keyed by candidate id, with no content type, through the key files of this screen.
    items(
        candidates.size,
        TransferLinkItemKey({ it.id }, candidates),
        TransferLinkItemContentType(TransferLinkItemNoContentType, candidates),
    ) { index ->
        val c = candidates[index]
        val signed = Money.signed(c.amount, c.type)
        // The lambda is rebuilt only when one of these keys changes, so recompositions reuse the
        // same click handler.
        val onClick = remember(scope, container, txId, c, onDone) {
            TransferLinkConfirm(scope, linking, container, txId, c, onDone, error)
        }
        // A null date or account name is dropped, so the line shows the other value alone, without
        // the separator.
        TwoLineRow(
            c.description,
            listOfNotNull(c.date, c.accountName).joinToString(" · "),
            Money.format(signed),
            onClick = onClick,
        )
    }
}
