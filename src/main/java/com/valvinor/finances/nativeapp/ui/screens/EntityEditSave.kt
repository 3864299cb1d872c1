/*
 * Hands the current field map to a suspend save callback, stores any exception's message in error,
 * and resets saving whether or not the save failed.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState

suspend fun entityEditSave(
    onSave: suspend (Map<String, String>) -> Unit,
    values: MutableState<Map<String, String>>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        onSave(values.value)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        saving.value = false
    }
}
