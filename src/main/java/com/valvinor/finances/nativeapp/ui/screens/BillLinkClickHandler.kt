/*
 * Click callback that links one candidate transaction to a bill, guarded by the linking flag so
 * repeated taps start at most one request at a time.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.BillLinkCandidateInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BillLinkClickHandler(
    private val scope: CoroutineScope,
    private val linking: MutableState<Boolean>,
    private val container: AppContainer,
    private val billId: Int,
    private val c: BillLinkCandidateInfo,
    private val onDone: () -> Unit,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (isBillLinking(linking)) {
            return
        }
        // Set before launch, so a second click arriving before the coroutine starts is already
        // rejected.
        setBillLinking(linking, true)
        scope.launch {
            try {
                container.api.linkBillTransaction(billId, c.id)
                onDone()
            } catch (exception: Exception) {
                setBillLinkError(error, exception.message)
                // Linking is reset only on failure; after success it stays set.
                setBillLinking(linking, false)
            }
        }
    }
}
