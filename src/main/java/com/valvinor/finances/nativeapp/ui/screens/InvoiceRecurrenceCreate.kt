/*
 * Creates an invoice recurrence from the selected template, the trimmed frequency and next-run
 * date, and an optional vendor, then calls onDone; errors go to the error state and the saving
 * flag is always cleared.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer

internal suspend fun invoiceRecurrenceCreate(container: AppContainer, onDone: () -> Unit, selectedTemplateId: MutableState<Int?>, frequency: MutableState<String>, nextRunDate: MutableState<String>, selectedVendorId: MutableState<Int?>, error: MutableState<String?>, saving: MutableState<Boolean>) {
    try {
        // Without a template nothing is created, but the saving flag is still cleared.
        val tid = selectedTemplateId.value ?: return
        container.api.createInvoiceRecurrence(tid, frequency.value.trim(), nextRunDate.value.trim(), selectedVendorId.value)
        // Reached only if the API call returns without throwing.
        onDone()
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        saving.value = false
    }
}
