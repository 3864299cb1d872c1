/*
 * Creates a pay run from the trimmed start, end and notes fields, holding saving true for the
 * whole call and then passing the new run's id to onDone or putting the exception message into
 * error.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer

internal suspend fun createPayRunSave(
    container: AppContainer,
    onDone: (Int) -> Unit,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    start: MutableState<String>,
    end: MutableState<String>,
    notes: MutableState<String>,
) {
    saving.value = true
    error.value = null
    try {
        // Notes that are blank after trimming are sent as null, so whitespace-only input sends no
        // notes, while the dates are sent trimmed but not checked here.
        val detail = container.api.createPayRun(
            start.value.trim(),
            end.value.trim(),
            notes = notes.value.trim().takeIf { it.isNotBlank() },
        )
        onDone(detail.payRun.id)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        saving.value = false
    }
}
