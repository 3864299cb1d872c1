/*
 * Deletes one account through the container's API, then either calls onDeleted or stores the
 * exception message in errorState.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer

suspend fun deleteAccountAction(
    container: AppContainer,
    accountId: Int,
    onDeleted: () -> Unit,
    errorState: MutableState<String?>,
    deletingState: MutableState<Boolean>
) {
    try {
        container.api.deleteAccount(accountId)
        onDeleted()
    } catch (e: Exception) {
        errorState.value = e.message
    } finally {
        // This runs after success and failure alike, so the deleting flag never stays set.
        deletingState.value = false
    }
}
