/*
 * Saves the advisor answers through the API and then reloads the advisor data through loadAdvisor,
 * so the bundle and answers can reflect the stored state; failures go to the error state.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AdvisorBundle
import com.valvinor.finances.nativeapp.data.AppContainer

internal suspend fun advisorSave(container: AppContainer, answers: MutableState<Map<String, String>>, message: MutableState<String?>, refreshing: MutableState<Boolean>, error: MutableState<String?>, bundle: MutableState<AdvisorBundle?>, saving: MutableState<Boolean>) {
    try {
        container.api.saveAdvisor(answers.value)
        message.value = "Saved"
        // Skipped when the save throws.
        loadAdvisor(container, refreshing, error, bundle, answers)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        saving.value = false
    }
}
