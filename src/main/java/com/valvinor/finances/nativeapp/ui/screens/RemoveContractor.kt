/*
 * Deletes a contractor through the container's API; onDone runs only after success, and any
 * exception's message lands in the error state.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer

internal suspend fun removeContractor(
    contractorId: Int, container: AppContainer, error: MutableState<String?>, onDone: () -> Unit
) {
    try {
        container.api.deleteContractor(contractorId)
        onDone()
    } catch (e: Exception) {
        error.value = e.message
    }
}
