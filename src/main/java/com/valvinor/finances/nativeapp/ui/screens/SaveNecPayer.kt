/*
 * Reads the payer form from Compose state holders, submits it as a single save request through the
 * container's API, and reports the outcome through a completion callback or the error state.
 */
package com.valvinor.finances.nativeapp.ui.screens

import com.valvinor.finances.nativeapp.data.AppContainer

/**
 * Save-coroutine body for [NecPayerEditScreen]: sends the trimmed form fields to the API,
 * then calls [onDone]. A failure's message goes into [error], and [saving] is always cleared.
 */
internal suspend fun saveNecPayer(
    container: AppContainer,
    onDone: () -> Unit,
    legalName: androidx.compose.runtime.MutableState<String>,
    address1: androidx.compose.runtime.MutableState<String>,
    city: androidx.compose.runtime.MutableState<String>,
    region: androidx.compose.runtime.MutableState<String>,
    postal: androidx.compose.runtime.MutableState<String>,
    country: androidx.compose.runtime.MutableState<String>,
    phone: androidx.compose.runtime.MutableState<String>,
    ein: androidx.compose.runtime.MutableState<String>,
    address2: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<String?>,
    saving: androidx.compose.runtime.MutableState<Boolean>,
) {
    try {
        // Blank country falls back to US, while blank ein and address2 are sent as null; non-blank
        // ein and address2 are passed untrimmed.
        container.api.necPayerSave(
            legalName = legalName.value.trim(),
            address1 = address1.value.trim(),
            city = city.value.trim(),
            region = region.value.trim(),
            postal = postal.value.trim(),
            country = country.value.trim().ifBlank { "US" },
            phone = phone.value.trim(),
            ein = ein.value.ifBlank { null },
            address2 = address2.value.ifBlank { null },
        )
        // Reached only if the request returns without throwing; an exception from onDone itself is
        // also caught below.
        onDone()
    } catch (e: Exception) {
        // If the exception has no message, error becomes null.
        error.value = e.message
    } finally {
        saving.value = false
    }
}
