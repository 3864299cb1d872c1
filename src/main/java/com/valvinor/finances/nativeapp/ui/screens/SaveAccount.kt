package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState

import com.valvinor.finances.nativeapp.data.AppContainer

internal suspend fun saveAccount(
    container: AppContainer,
    accountId: Int,
    onDone: () -> Unit,
    nameState: MutableState<String>,
    typeState: MutableState<String>,
    institutionState: MutableState<String>,
    balanceState: MutableState<String>,
    errorState: MutableState<String?>,
    savingState: MutableState<Boolean>,
) {
    try {
        // Name and type are trimmed; a blank institution and a blank balance are sent as null. A
        // balance that doesn't parse as a Double, such as "1,200", fails with its message.
        container.api.updateAccount(
            accountId,
            nameState.value.trim(),
            typeState.value.trim(),
            institutionState.value.ifBlank { null },
            balanceState.value.trim().ifEmpty { null }?.toDouble(),
        )
        onDone()
    } catch (e: Exception) {
        errorState.value = e.message
    } finally {
        // Cleared whether or not the update succeeded.
        savingState.value = false
    }
}
