/*
 * Asks the server to fill the filing's federal return from the books and puts the returned form
 * values into the form state. It then posts a confirmation message and reloads the federal data.
 * Any exception is written to the error state, and the saving flag is cleared on every path.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer

internal suspend fun taxFederalApplyFromBooks(
    container: AppContainer,
    filingId: Int,
    form: MutableState<Map<String, String>>,
    message: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    computed: MutableState<Map<String, String>>,
    saving: MutableState<Boolean>,
) {
    try {
        val result = container.api.applyTaxReturnFromBooks(filingId, "FEDERAL")
        setTaxFederalForm(form, result.form)
        setTaxFederalMessage(message, "Applied from books")
        // The reload runs after the form is assigned, so the form and computed values end up as
        // loadTaxFederal leaves them.
        loadTaxFederal(container, filingId, refreshing, error, form, computed)
    } catch (e: Exception) {
        setTaxFederalError(error, e.message)
    } finally {
        // This always resets the flag, so a failed apply never leaves the screen stuck in its
        // saving state.
        setTaxFederalSaving(saving, false)
    }
}

private fun setTaxFederalForm(form: MutableState<Map<String, String>>, value: Map<String, String>) { form.value = value }

private fun setTaxFederalMessage(message: MutableState<String?>, value: String?) { message.value = value }

private fun setTaxFederalError(error: MutableState<String?>, value: String?) { error.value = value }

private fun setTaxFederalSaving(saving: MutableState<Boolean>, value: Boolean) { saving.value = value }
