/*
 * Sends one transaction's edited form fields to the API, puts the returned transaction into tx,
 * and reports the outcome through message or error.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.TxInfo

internal class SaveTransactionAction(
    private val container: AppContainer,
    private val txId: Int,
    private val selectedCategoryId: MutableState<Int?>,
    private val notes: MutableState<String>,
    private val description: MutableState<String>,
    private val date: MutableState<String>,
    private val amount: MutableState<String>,
    private val type: MutableState<String>,
    private val tx: MutableState<TxInfo?>,
    private val message: MutableState<String?>,
    private val error: MutableState<String?>,
    private val saving: MutableState<Boolean>
) {
    suspend fun execute() {
        try {
            // Description and date are trimmed, and a blank date is sent as null. An amount that
            // does not parse, such as "12,50" or "", is also sent as null, while notes are sent
            // untrimmed.
            tx.value = container.api.updateTransaction(
                txId,
                selectedCategoryId.value,
                notes.value,
                description.value.trim(),
                date.value.trim().ifBlank { null },
                amount.value.toDoubleOrNull(),
                type.value
            )
            message.value = "Saved"
        } catch (e: Exception) {
            // On failure, tx and message keep their old values. error becomes null if the
            // exception has no message.
            error.value = e.message
        } finally {
            // This runs after both success and failure. This class only clears the flag and never
            // sets it to true.
            saving.value = false
        }
    }
}
