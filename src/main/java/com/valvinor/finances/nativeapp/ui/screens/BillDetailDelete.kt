/*
 * Deletes one bill through the API and then calls onDeleted; any exception instead reports its
 * message through error.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer

internal class BillDetailDelete(
    private val container: AppContainer,
    private val billId: Int,
    private val onDeleted: () -> Unit,
    private val error: MutableState<String?>,
    private val deleting: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            container.api.deleteBill(billId)
            onDeleted()
        } catch (exception: Exception) {
            setBillError(error, exception.message)
            // Deleting is cleared only on failure; on success it is left as it was and onDeleted
            // runs instead.
            setBillDeleting(deleting, false)
        }
    }
}
