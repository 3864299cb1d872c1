/*
 * Applies book data to the tax return named by code, installs the returned form and shows a
 * message, then reloads that return. Exceptions go to errorState, and savingState is reset in
 * every case.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer

internal suspend fun applyTaxReturn(
    container: AppContainer,
    filingId: Int,
    code: String,
    formState: MutableState<Map<String, String>>,
    messageState: MutableState<String?>,
    refreshingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    computedState: MutableState<Map<String, String>>,
    savingState: MutableState<Boolean>,
) {
    try {
        val resp = container.api.applyTaxReturnFromBooks(filingId, code)
        formState.value = resp.form
        messageState.value = "Applied from books"
        // The message is set before this reload, so if the reload throws, "Applied from books"
        // stays shown beside the error.
        loadTaxReturn(
            code,
            container,
            filingId,
            refreshingState,
            errorState,
            formState,
            computedState,
        )
    } catch (e: Exception) {
        errorState.value = e.message
    } finally {
        savingState.value = false
    }
}
