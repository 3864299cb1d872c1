/*
 * Runs a suspend delete callback, catching any exception and storing its message in the error
 * state.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState

suspend fun entityEditDelete(
    onDelete: suspend () -> Unit,
    error: MutableState<String?>,
) {
    try {
        onDelete()
    } catch (e: Exception) {
        error.value = e.message
    }
}
