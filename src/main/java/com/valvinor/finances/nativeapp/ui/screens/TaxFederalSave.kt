/*
 * Saves the federal tax form through the API and takes the server's returned form, then reloads
 * the filing so computed values refresh. Any exception is stored in errorState.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer

internal suspend fun saveTaxFederal(
    container: AppContainer,
    filingId: Int,
    formState: MutableState<Map<String, String>>,
    messageState: MutableState<String?>,
    refreshingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    computedState: MutableState<Map<String, String>>,
    savingState: MutableState<Boolean>,
) {
    try {
        // use_standard_deduction becomes a Boolean (true for "true" in any case), while other
        // fields become a Double when parseable, e.g. "1200.50" to 1200.5, or else stay the raw
        // string.
        val payload = formState.value.mapValues { (key, value) ->
            if (key == "use_standard_deduction") value.equals("true", ignoreCase = true)
            else value.toDoubleOrNull() ?: value
        }
        val resp = container.api.saveTaxFederal(filingId, payload)
        formState.value = resp.form
        messageState.value = "Saved"
        loadTaxFederal(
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
        // Runs on success or failure, so the saving flag is always cleared.
        savingState.value = false
    }
}
