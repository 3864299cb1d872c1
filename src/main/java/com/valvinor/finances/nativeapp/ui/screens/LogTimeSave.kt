/*
 * Saves a time entry for the linked worker. It edits the entry when an entryId is given and
 * creates one otherwise. It checks the worker id and the hours text first, and these checks throw
 * into the same catch as API failures. The saving flag stays set until the call ends either way.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer

internal suspend fun logTimeSave(
    entryId: Int?,
    container: AppContainer,
    onDone: () -> Unit,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    contactId: MutableIntState,
    hours: MutableState<String>,
    date: MutableState<String>,
    description: MutableState<String>,
    vendorId: MutableIntState,
    itemId: MutableIntState,
    billable: MutableState<Boolean>,
) {
    saving.value = true
    error.value = null
    try {
        val cid = contactId.intValue
        // A contact id of zero or less means no worker is linked, so nothing is sent.
        if (cid <= 0) throw IllegalArgumentException("No worker linked to your account.")
        // Parses the hours text, so "2.5" becomes 2.5, while "" or "abc" throws with "Enter
        // hours"; negative numbers are not rejected here.
        val hr = hours.value.toDoubleOrNull()
            ?: throw IllegalArgumentException("Enter hours")
        if (entryId != null) {
            // Update sends the vendor and item ids as they are, zero included, whereas create
            // below sends null for any id of zero or less.
            container.api.updateTimeEntry(
                entryId = entryId,
                contactId = cid,
                entryDate = date.value.trim(),
                hours = hr,
                description = description.value.trim().takeIf { it.isNotBlank() },
                vendorId = vendorId.intValue,
                itemId = itemId.intValue,
                isBillable = billable.value && vendorId.intValue > 0,
            )
        } else {
            container.api.createTimeEntry(
                contactId = cid,
                entryDate = date.value.trim(),
                hours = hr,
                description = description.value.trim().takeIf { it.isNotBlank() },
                vendorId = vendorId.intValue.takeIf { it > 0 },
                itemId = itemId.intValue.takeIf { it > 0 },
                isBillable = billable.value && vendorId.intValue > 0,
            )
        }
        onDone()
    } catch (e: Exception) {
        // Both the validation messages above and API errors end up here; an exception with no
        // message sets null.
        error.value = e.message
    } finally {
        // Resets on both success and failure, and only after onDone has already run.
        saving.value = false
    }
}
