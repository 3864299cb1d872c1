/*
 * Makes sure a tax return exists on the server for the given filing and code, reloads the filing's
 * tax detail, and then passes the filing id and code to the open callback. Any exception from
 * these steps is written to the error state. The ensuring state is cleared whether the steps
 * succeed or fail.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.TaxDetail

internal suspend fun ensureAndOpenTaxReturn(
    exists: Boolean,
    container: AppContainer,
    filingId: Int,
    code: String,
    onOpenReturn: (Int, String) -> Unit,
    message: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    detail: MutableState<TaxDetail?>,
    ensuring: MutableState<String?>,
) {
    try {
        // Create the return on the server first if it does not exist yet.
        if (!exists) {
            container.api.ensureTaxReturn(filingId, code)
            setTaxDetailMessage(message, "$code return ready")
        }
        loadTaxDetail(container, filingId, refreshing, error, detail)
        // This line runs only if nothing above threw, so a failed creation or reload never opens
        // the return.
        onOpenReturn(filingId, code)
    } catch (e: Exception) {
        setTaxDetailError(error, e.message)
    } finally {
        // This runs on success and on failure, so the ensuring state never stays set after the
        // attempt.
        setTaxDetailEnsuring(ensuring, null)
    }
}

private fun setTaxDetailMessage(message: MutableState<String?>, value: String?) { message.value = value }

private fun setTaxDetailError(error: MutableState<String?>, value: String?) { error.value = value }

private fun setTaxDetailEnsuring(ensuring: MutableState<String?>, value: String?) { ensuring.value = value }
