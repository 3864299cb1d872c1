/*
 * Deletes a W2 form through the container's API, then calls onDone; on any exception, it stores
 * the message in error and skips onDone.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState

import com.valvinor.finances.nativeapp.data.AppContainer

internal suspend fun deleteW2Form(
    container: AppContainer,
    formId: Int,
    onDone: () -> Unit,
    error: MutableState<String?>,
) {
    try {
        container.api.deleteW2(formId)
        onDone()
    } catch (e: Exception) {
        error.value = e.message
    }
}
