/*
 * Builds a suspend block that saves one tax return form: text fields become typed values, go to
 * the federal or generic save call, the returned form replaces the local one, and the return is
 * reloaded.
 */
package com.valvinor.finances.nativeapp.ui.screens

import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.TaxReturnSnapshot
import kotlinx.coroutines.CoroutineScope

internal fun TaxReturnSaveAction(
    code: String,
    container: AppContainer,
    filingId: Int,
    formState: androidx.compose.runtime.MutableState<Map<String, String>>,
    messageState: androidx.compose.runtime.MutableState<String?>,
    refreshingState: androidx.compose.runtime.MutableState<Boolean>,
    errorState: androidx.compose.runtime.MutableState<String?>,
    computedState: androidx.compose.runtime.MutableState<Map<String, String>>,
    savingState: androidx.compose.runtime.MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    try {
        val form = formState.value
        // Send booleans and numbers as typed values, everything else as text
        val payload = form.mapValues { (_, v) ->
            when {
                // Matching ignores case, so "TRUE" becomes true; "1200.50" becomes 1200.5 and
                // "abc" stays text.
                v.equals("true", true) -> true
                v.equals("false", true) -> false
                else -> v.toDoubleOrNull() ?: v
            }
        }
        // Federal returns use their own call, and its result is repacked into a TaxReturnSnapshot
        // so both branches yield one type.
        val saved = if (code == "FEDERAL") {
            val fed = container.api.saveTaxFederal(filingId, payload)
            TaxReturnSnapshot(fed.filingId, "FEDERAL", fed.returnId, fed.status, fed.form, fed.computed)
        } else {
            container.api.saveTaxReturn(filingId, code, payload)
        }
        formState.value = saved.form
        messageState.value = "Saved"
        loadTaxReturn(code, container, filingId, refreshingState, errorState, formState, computedState)
    } catch (e: Exception) {
        // Any failure, including one in the reload, only sets the error text, and that message may
        // be null.
        errorState.value = e.message
    } finally {
        savingState.value = false
    }
}
