/*
 * Entry point for loading bill templates; all the work, including how refreshing, error and items
 * change, happens in billTemplatesLoad.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState

import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.TemplateInfo

internal suspend fun loadBillTemplatesAction(
    container: AppContainer,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    items: MutableState<List<TemplateInfo>>
) {
    // Passes the same state holders straight through to billTemplatesLoad.
    billTemplatesLoad(container, refreshing, error, items)
}
