/*
 * Sends a new category built from the form's state holders to the API, calling onDone on success
 * and writing any failure message into error.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer

internal suspend fun createCategorySave(
    container: AppContainer,
    onDone: () -> Unit,
    name: MutableState<String>,
    type: MutableState<String>,
    parentId: MutableState<Int?>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
            try {
                container.api.createCategory(
                    name.value.trim(),
                    type = type.value.trim(),
                    parentId = parentId.value,
                )
                // Reached only when createCategory returns without throwing.
                onDone()
            } catch (e: Exception) {
                error.value = e.message
            } finally {
                // Runs on success and failure alike, so saving always ends false.
                saving.value = false
            }
}
