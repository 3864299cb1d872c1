/*
 * Builds W2FormData from the text-field states and saves it for the selected contact and year
 * through the container's API, then calls onDone. Any failure puts its message in error, and
 * saving is reset at the end.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState

import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.W2FormData

internal suspend fun saveW2Form(
    container: AppContainer,
    formId: Int?,
    onDone: () -> Unit,
    box1: MutableState<String>,
    box2: MutableState<String>,
    box3: MutableState<String>,
    box4: MutableState<String>,
    box5: MutableState<String>,
    box6: MutableState<String>,
    box16: MutableState<String>,
    box17: MutableState<String>,
    notes: MutableState<String>,
    selectedContactId: MutableState<Int?>,
    year: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        // Unparseable amounts are saved as zero; blank notes as null.
        val items = W2FormData(
            box1.value.toDoubleOrNull() ?: 0.0,
            box2.value.toDoubleOrNull() ?: 0.0,
            box3.value.toDoubleOrNull() ?: 0.0,
            box4.value.toDoubleOrNull() ?: 0.0,
            box5.value.toDoubleOrNull() ?: 0.0,
            box6.value.toDoubleOrNull() ?: 0.0,
            box16.value.toDoubleOrNull() ?: 0.0,
            box17.value.toDoubleOrNull() ?: 0.0,
            notes.value.takeIf { it.isNotBlank() },
        )
        // This throws when no contact is selected; the catch below records the failure in error,
        // and nothing is saved.
        val contactId = selectedContactId.value!!
        // A blank or non-numeric year throws NumberFormatException here, so the save call is never
        // made.
        container.api.saveW2(formId, contactId, year.value.toInt(), items)
        onDone()
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        // This runs after both success and failure, so the caller's saving flag is always cleared.
        saving.value = false
    }
}
