/*
 * Saves a bill template from form state, creating one when templateId is null and updating that id
 * otherwise, then calls onDone. Failures put the exception message in error, and saving is reset
 * on both paths.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState

import com.valvinor.finances.nativeapp.data.AppContainer

internal suspend fun saveBillTemplateAction(
    templateId: Int?,
    container: AppContainer,
    onDone: () -> Unit,
    selectedCategoryId: MutableState<Int?>,
    amount: MutableState<String>,
    vendor: MutableState<String>,
    descriptor: MutableState<String>,
    selectedVendorId: MutableState<Int?>,
    notes: MutableState<String>,
    autoGenerate: MutableState<Boolean>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>
) {
    try {
        // A missing category throws here, before any API call.
        val catId = selectedCategoryId.value!!
        // Unparsable amount text becomes null instead of failing; for example, "12,50" gives null.
        val amt = amount.value.toDoubleOrNull()
        val v = vendor.value.trim()
        val desc = descriptor.value.trim()
        val vid = selectedVendorId.value
        // Blank notes are sent as null; other notes keep their whitespace.
        val nt = notes.value.takeIf { it.isNotBlank() }
        if (templateId == null) {
            container.api.createBillTemplate(v, desc, catId, vid, amt, nt, autoGenerate.value)
        } else {
            container.api.updateBillTemplate(templateId, v, desc, catId, vid, amt, nt, autoGenerate.value)
        }
        onDone()
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        saving.value = false
    }
}
