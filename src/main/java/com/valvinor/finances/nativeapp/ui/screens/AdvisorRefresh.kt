package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AdvisorBundle
import com.valvinor.finances.nativeapp.data.AppContainer

/**
 * Delegates to loadAdvisor, which receives the refreshing flag, error, bundle and answers states
 * to update.
 */
internal suspend fun advisorRefresh(container: AppContainer, refreshing: MutableState<Boolean>, error: MutableState<String?>, bundle: MutableState<AdvisorBundle?>, answers: MutableState<Map<String, String>>) {
    loadAdvisor(container, refreshing, error, bundle, answers)
}
