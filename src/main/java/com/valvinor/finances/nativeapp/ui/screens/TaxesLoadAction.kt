/*
 * Wraps the tax filing list load in a suspend block with a coroutine scope receiver, passing the
 * refreshing, error and item states straight to loadTaxes.
 */
package com.valvinor.finances.nativeapp.ui.screens

import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.TaxFilingInfo
import kotlinx.coroutines.CoroutineScope

internal fun TaxesLoadAction(
    container: AppContainer,
    refreshingState: androidx.compose.runtime.MutableState<Boolean>,
    errorState: androidx.compose.runtime.MutableState<String?>,
    itemsState: androidx.compose.runtime.MutableState<List<TaxFilingInfo>>,
): suspend CoroutineScope.() -> Unit = { loadTaxes(container, refreshingState, errorState, itemsState) }
