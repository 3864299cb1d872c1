/*
 * Reloads the invoice templates by passing the container and its three states, in this order, to
 * invoiceTemplatesScreenLoad.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer

suspend fun refreshInvoiceTemplates(
    container: AppContainer,
    refreshingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    itemsState: MutableState<List<com.valvinor.finances.nativeapp.data.InvoiceTemplateInfo>>,
) {
    invoiceTemplatesScreenLoad(container, refreshingState, errorState, itemsState)
}
