package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer

/**
 * Delegates to loadTaxFederal with the same state holders and adds no behaviour of its own.
 */
internal suspend fun taxFederalInitialLoad(
    container: AppContainer,
    filingId: Int,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    form: MutableState<Map<String, String>>,
    computed: MutableState<Map<String, String>>,
) {
    loadTaxFederal(container, filingId, refreshing, error, form, computed)
}
