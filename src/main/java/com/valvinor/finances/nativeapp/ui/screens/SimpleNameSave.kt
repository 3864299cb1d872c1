/*
 * Trims the name, turns blank optional fields into null, and hands them to a suspend save
 * callback; any failure goes to error and saving is reset in every case.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState

suspend fun simpleNameSave(
    onSave: suspend (String, String?, String?, String?, String?) -> Unit,
    name: MutableState<String>,
    company: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    extra: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        // Only the name is trimmed; an optional field such as " x " keeps its spaces, and only an
        // entirely blank one becomes null.
        onSave(
            name.value.trim(),
            company.value.ifBlank { null },
            email.value.ifBlank { null },
            phone.value.ifBlank { null },
            extra.value.ifBlank { null },
        )
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        saving.value = false
    }
}
