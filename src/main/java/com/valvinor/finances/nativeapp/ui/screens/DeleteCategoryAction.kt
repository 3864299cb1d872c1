/*
 * Deletes one category through the API, calls onDone only when the call returns, and records any
 * failure message in errorState.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer

suspend fun deleteCategoryAction(
    container: AppContainer,
    categoryId: Int,
    onDone: () -> Unit,
    errorState: MutableState<String?>,
    deletingState: MutableState<Boolean>
) {
    try {
        container.api.deleteCategory(categoryId)
        onDone()
    } catch (e: Exception) {
        errorState.value = e.message
    } finally {
        // This clears the flag in every outcome, so the caller's deleting indicator can't get
        // stuck.
        deletingState.value = false
    }
}
