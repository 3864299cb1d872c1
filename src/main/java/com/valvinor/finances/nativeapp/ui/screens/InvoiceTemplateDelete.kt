/*
 * Deletes one invoice template through the container's API. onDone runs only if the call returns
 * normally. Any exception's message goes into errorState, and deletingState is set to false on
 * both paths.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer

suspend fun deleteInvoiceTemplate(
    container: AppContainer,
    templateId: Int,
    onDone: () -> Unit,
    errorState: MutableState<String?>,
    deletingState: MutableState<Boolean>,
) {
    try {
        container.api.deleteInvoiceTemplate(templateId)
        onDone()
    } catch (exc: Exception) {
        errorState.value = exc.message
    } finally {
        deletingState.value = false
    }
}
