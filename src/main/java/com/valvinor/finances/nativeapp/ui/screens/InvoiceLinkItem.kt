/*
 * Shows one link candidate as a tappable two-line row; a tap asks the API to link the invoice to
 * that candidate. The busy flag and error text belong to the caller, so all rows share them.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.BillLinkCandidateInfo
import com.valvinor.finances.nativeapp.ui.components.TwoLineRow
import com.valvinor.finances.nativeapp.util.Money
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// One candidate transaction row; tapping it links the invoice to that transaction.
@Composable
internal fun LazyItemScope.InvoiceLinkItem(candidate: BillLinkCandidateInfo, scope: CoroutineScope, container: AppContainer, invoiceId: Int, onDone: () -> Unit, linking: MutableState<Boolean>, error: MutableState<String?>) {
        // A null date or account name is dropped before the join, so the second line never shows a
        // stray separator. The click lambda is rebuilt only when one of its five keys changes.
        val signed = Money.signed(candidate.amount, candidate.type); TwoLineRow(candidate.description, listOfNotNull(candidate.date, candidate.accountName).joinToString(" · "), Money.format(signed), onClick = remember<() -> Unit>(scope, container, invoiceId, candidate, onDone) { onClick@{
                if (linking.value) return@onClick
                // The flag is set before launching, so a second tap is ignored. It is cleared only
                // on failure, to allow a retry.
                linking.value = true
                scope.launch {
                    try { container.api.invoiceLinkTransaction(invoiceId, candidate.id); onDone() } catch (e: Exception) { error.value = e.message; linking.value = false }
                }
            } })
}
