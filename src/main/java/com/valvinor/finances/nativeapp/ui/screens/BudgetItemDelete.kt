/*
 * Deletes one budget item through the container's API and calls onDone only if that succeeds. On
 * failure the message goes to error, and deleting is cleared to false in every case.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer

internal suspend fun deleteBudgetItem(
    itemId: Int,
    container: AppContainer,
    onDone: () -> Unit,
    error: MutableState<String?>,
    deleting: MutableState<Boolean>
) {
    try {
        container.api.deleteBudgetItem(itemId)
        onDone()
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        deleting.value = false
    }
}
