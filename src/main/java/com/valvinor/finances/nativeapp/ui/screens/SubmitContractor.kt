/*
 * Saves a contractor through a single API call, passing contractorId as given even when null, then
 * calls onDone on success; saving is cleared afterward either way.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer

internal suspend fun submitContractor(
    contractorId: Int?, container: AppContainer, name: MutableState<String>,
    businessName: MutableState<String>, email: MutableState<String>, city: MutableState<String>,
    tinLast4: MutableState<String>, error: MutableState<String?>, saving: MutableState<Boolean>,
    onDone: () -> Unit
) {
    try {
        // Only name is trimmed; blank optional fields are sent as null, non-blank ones untrimmed.
        container.api.saveContractor(
            contractorId,
            name.value.trim(),
            businessName.value.ifBlank { null },
            email.value.ifBlank { null },
            city.value.ifBlank { null },
            tinLast4.value.ifBlank { null }
        )
        onDone()
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        saving.value = false
    }
}
