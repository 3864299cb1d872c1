/*
 * Asks the API to unlink one transaction's transfer, then hands the detail and form states to
 * transactionDetailLoad for that same id. Failures from either step are reported through error.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.CategoryInfo
import com.valvinor.finances.nativeapp.data.TxInfo

internal class UnlinkTransferAction(
    private val container: AppContainer,
    private val txId: Int,
    private val message: MutableState<String?>,
    private val refreshing: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val tx: MutableState<TxInfo?>,
    private val categories: MutableState<List<CategoryInfo>>,
    private val description: MutableState<String>,
    private val notes: MutableState<String>,
    private val date: MutableState<String>,
    private val amount: MutableState<String>,
    private val type: MutableState<String>,
    private val selectedCategoryId: MutableState<Int?>
) {
    suspend fun execute() {
        try {
            // If this call throws, no success message is set and the reload is skipped.
            container.api.unlinkTransfer(txId)
            // This is set before the reload, so it stays on screen even when the reload fails
            // afterwards.
            message.value = "Transfer unlinked"
            // It receives tx, the categories, and every form field state that
            // SaveTransactionAction reads, keyed by the same txId.
            transactionDetailLoad(
                container = container,
                txId = txId,
                refreshing = refreshing,
                error = error,
                tx = tx,
                categories = categories,
                description = description,
                notes = notes,
                date = date,
                amount = amount,
                type = type,
                selectedCategoryId = selectedCategoryId
            )
        } catch (e: Exception) {
            // This catches failures from both the unlink and the reload. error becomes null when
            // the exception has no message, and no finally step resets refreshing here.
            error.value = e.message
        }
    }
}
