/*
 * Forwards every argument unchanged, in the same order, to loadTaxReturn, giving callers a second
 * name for the same load.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer

internal suspend fun taxReturnLoad(
    code: String,
    container: AppContainer,
    filingId: Int,
    refreshingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    formState: MutableState<Map<String, String>>,
    computedState: MutableState<Map<String, String>>,
) {
    // There is no try/catch here, so exceptions from loadTaxReturn pass to the caller.
    loadTaxReturn(
        code,
        container,
        filingId,
        refreshingState,
        errorState,
        formState,
        computedState,
    )
}
