/*
 * Deletes a bill template through the API and calls onDone only on success; any exception's
 * message goes into error.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState

import com.valvinor.finances.nativeapp.data.AppContainer

internal suspend fun deleteBillTemplateAction(
    container: AppContainer,
    templateId: Int?,
    onDone: () -> Unit,
    error: MutableState<String?>
) {
    try {
        // A null templateId throws here, so the catch runs and nothing is deleted.
        container.api.deleteBillTemplate(templateId!!)
        onDone()
    } catch (e: Exception) {
        error.value = e.message
    }
}
