package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.TaxDetail

/**
 * Delegates to loadTaxDetail with the same state holders and adds no behaviour of its own.
 */
internal suspend fun taxDetailInitialLoad(
    container: AppContainer,
    filingId: Int,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    detail: MutableState<TaxDetail?>,
) {
    loadTaxDetail(container, filingId, refreshing, error, detail)
}
