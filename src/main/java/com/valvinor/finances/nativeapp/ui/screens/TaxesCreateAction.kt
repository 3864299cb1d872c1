/*
 * Builds a suspend block that creates a tax filing for the year typed by the user, reports it,
 * reloads the filing list and then opens the new filing, clearing the creating flag however it
 * ends.
 */
package com.valvinor.finances.nativeapp.ui.screens

import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.TaxFilingInfo
import kotlinx.coroutines.CoroutineScope

internal fun TaxesCreateAction(
    container: AppContainer,
    onOpen: (Int) -> Unit,
    newYearState: androidx.compose.runtime.MutableState<String>,
    messageState: androidx.compose.runtime.MutableState<String?>,
    refreshingState: androidx.compose.runtime.MutableState<Boolean>,
    errorState: androidx.compose.runtime.MutableState<String?>,
    itemsState: androidx.compose.runtime.MutableState<List<TaxFilingInfo>>,
    creatingState: androidx.compose.runtime.MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    try {
        // Text that is not a whole number throws here, so no filing is created and the error text
        // is set.
        val y = newYearState.value.toInt()
        val id = container.api.createTaxFiling(y)
        messageState.value = "Created filing for ${newYearState.value}"
        loadTaxes(container, refreshingState, errorState, itemsState)
        onOpen(id)
    } catch (e: Exception) {
        errorState.value = e.message
    } finally {
        creatingState.value = false
    }
}
