/*
 * Unlinks a bill through the API, reloads its detail into the shared bill state, then sets a
 * confirmation message, sending any failure to error.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.BillInfo

internal class BillDetailUnlink(
    private val container: AppContainer,
    private val billId: Int,
    private val refreshing: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val bill: MutableState<BillInfo?>,
    private val message: MutableState<String?>,
    private val unlinking: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            container.api.unlinkBill(billId)
            // If this reload throws, the message is skipped and error is set even though the
            // unlink went through.
            loadBillDetail(container, billId, refreshing, error, bill)
            setBillMessage(message, "Bill unlinked")
        } catch (exception: Exception) {
            setBillError(error, exception.message)
        } finally {
            // In finally, so unlinking clears on success and failure alike.
            setBillUnlinking(unlinking, false)
        }
    }
}
