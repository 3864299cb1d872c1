/*
 * Saves edits to one category by reading the current text from three state holders and sending the
 * trimmed values to the API.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer

suspend fun updateCategoryAction(
    container: AppContainer,
    categoryId: Int,
    onDone: () -> Unit,
    nameState: MutableState<String>,
    typeState: MutableState<String>,
    colorState: MutableState<String>,
    errorState: MutableState<String?>,
    savingState: MutableState<Boolean>
) {
    try {
        // Trimming happens here, so surrounding spaces typed into the fields are never sent.
        container.api.updateCategory(
            categoryId = categoryId,
            name = nameState.value.trim(),
            type = typeState.value.trim(),
            color = colorState.value.trim()
        )
        // This is reached only if the update call returned without throwing.
        onDone()
    } catch (e: Exception) {
        errorState.value = e.message
    } finally {
        // The saving flag is cleared on success and on error alike.
        savingState.value = false
    }
}
