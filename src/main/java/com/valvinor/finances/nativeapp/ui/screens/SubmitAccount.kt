/*
 * Creates an account from form text, parsing the balance before the API call, so a bad number
 * stops the save and reports its message.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer

internal suspend fun submitAccount(
    container: AppContainer, name: MutableState<String>, type: MutableState<String>,
    institution: MutableState<String>, balance: MutableState<String>,
    error: MutableState<String?>, saving: MutableState<Boolean>, onDone: () -> Unit
) {
    try {
        // Empty text saves as 0.0; text that doesn't parse, e.g. "12,50", fails with its message.
        val bal = balance.value.trim().ifEmpty { "0" }.toDouble()
        // Institution goes out as null when blank; name and type are trimmed but may be empty.
        container.api.createAccount(name.value.trim(), type.value.trim(), institution.value.ifBlank { null }, bal)
        onDone()
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        saving.value = false
    }
}
