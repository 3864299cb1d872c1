/*
 * Creates the bill when billId is null, otherwise updates it, then hands the bill's id to onDone;
 * saving is cleared whatever the outcome.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer

internal suspend fun saveBill(
    billId: Int?, container: AppContainer, y: Int, m: Int, catId: Int, amt: Double,
    error: MutableState<String?>, saving: MutableState<Boolean>,
    vendor: MutableState<String>, selectedVendorId: MutableState<Int?>,
    descriptor: MutableState<String>, notes: MutableState<String>,
    onDone: (Int) -> Unit
) {
    try {
        val api = container.api
        val vid = selectedVendorId.value
        val vname = vendor.value.trim()
        val desc = descriptor.value.trim()
        // Blank notes become null, while vendor name and descriptor are only trimmed.
        val note = notes.value.ifBlank { null }
        val id = if (billId == null) {
            api.createBill(vid, vname, desc, catId, amt, y, m, note)
        } else {
            // Updates pass no year or month, so y and m matter only on create.
            api.updateBill(billId, vid, vname, desc, catId, amt, note)
            billId
        }
        onDone(id)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        saving.value = false
    }
}
