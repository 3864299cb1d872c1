package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AdvisorBundle
import com.valvinor.finances.nativeapp.data.AppContainer

/**
 * Delegates to advisorLoad, which receives the refreshing flag, error, bundle and answers states
 * to update.
 */
private suspend fun advisorRefresh(container: AppContainer, refreshing: MutableState<Boolean>, error: MutableState<String?>, bundle: MutableState<AdvisorBundle?>, answers: MutableState<Map<String, String>>) {
    advisorLoad(container, refreshing, error, bundle, answers)
}
