/*
 * Filters out blank invoice lines, then creates a new invoice or updates the one identified by
 * invoiceId through container.api, and passes the resulting id to onDone. An empty line list and a
 * thrown exception both end in the error state, and the finally block clears saving on every exit
 * path, including the early return.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.InvoiceLineDraft

suspend fun invoiceSave(
    invoiceId: Int?,
    container: AppContainer,
    onDone: (Int) -> Unit,
    lines: MutableState<List<InvoiceLineDraft>>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
    selectedCustomerId: MutableState<Int?>,
    issueDate: MutableState<String>,
    dueDays: MutableState<String>,
    taxRate: MutableState<String>,
    status: MutableState<String>,
    notes: MutableState<String>,
) {
    try {
        // Lines without a description are not sent
        val validLines = lines.value.filter { it.description.trim().isNotBlank() }
        // With no usable lines, the function sets the error and returns before any API call is
        // made.
        if (validLines.isEmpty()) {
            error.value = "Add at least one line"
            saving.value = false
            return
        }
        // A blank or non-numeric tax rate yields null; create falls back to 0.0, while update
        // passes the null through.
        val taxRateValue = taxRate.value.toDoubleOrNull()
        val notesValue = notes.value.takeIf { it.isNotBlank() }
        val id = if (invoiceId == null) {
            // Due days text that is not an integer, such as "abc" or an empty string, becomes 30.
            val dueDays = dueDays.value.toIntOrNull() ?: 30
            container.api.createInvoice(
                selectedCustomerId.value, issueDate.value, dueDays,
                taxRateValue ?: 0.0, status.value, validLines, notesValue,
            )
        } else {
            // Update sends null where create sends due days, and the id already known is reused as
            // the result.
            container.api.updateInvoice(
                invoiceId, issueDate.value, null, taxRateValue,
                status.value, validLines, notesValue,
                selectedCustomerId.value,
            )
            invoiceId
        }
        // This line is reached only when the API call returned without throwing.
        onDone(id)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        saving.value = false
    }
}
