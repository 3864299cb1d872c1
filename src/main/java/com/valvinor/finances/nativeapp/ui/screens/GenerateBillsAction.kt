/*
 * Asks the API to generate bills from templates over a month range, then shows the added and
 * skipped counts in message, or the exception message in error.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState

import com.valvinor.finances.nativeapp.data.AppContainer

internal suspend fun generateBillsAction(
    container: AppContainer,
    fromYear: MutableState<String>,
    fromMonth: MutableState<String>,
    toYear: MutableState<String>,
    toMonth: MutableState<String>,
    message: MutableState<String?>,
    error: MutableState<String?>,
    generating: MutableState<Boolean>
) {
    try {
        // The from fields must parse as integers or toInt throws into the catch; unparsable to
        // fields are sent as null instead.
        val r = container.api.generateBillsFromTemplates(
            fromYear = fromYear.value.toInt(),
            fromMonth = fromMonth.value.toInt(),
            toYear = toYear.value.toIntOrNull(),
            toMonth = toMonth.value.toIntOrNull()
        )
        message.value = "Added ${r.added} bills (${r.skipped} skipped)"
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        // Resets generating on both success and failure.
        generating.value = false
    }
}
