/*
 * Builds a request body from the asset form's state holders, then creates or updates the asset
 * through the container's API and passes the resulting id to onDone. Any exception puts its
 * message into error, and saving is set back to false whether the call succeeded or failed.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer

internal suspend fun saveAssetForm(
    assetId: Int?,
    container: AppContainer,
    onDone: (Int) -> Unit,
    name: MutableState<String>,
    assetType: MutableState<String>,
    costBasis: MutableState<String>,
    acquisitionDate: MutableState<String>,
    depreciationMethod: MutableState<String>,
    isVehicle: MutableState<Boolean>,
    notes: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>
) {
    try {
        // The input is not validated here. An unparsable cost basis such as "12,5" is sent as 0.0,
        // and a blank date or blank notes are sent as null rather than as text.
        val body = mapOf<String, Any?>(
            "name" to name.value.trim(),
            "asset_type" to assetType.value.trim(),
            "cost_basis" to (costBasis.value.toDoubleOrNull() ?: 0.0),
            "acquisition_date" to acquisitionDate.value.ifBlank { null },
            "depreciation_method" to depreciationMethod.value.trim(),
            "is_vehicle" to isVehicle.value,
            "notes" to notes.value.ifBlank { null }
        )
        // A new asset reports the id returned by the server; an edit reports its existing id.
        val newId = if (assetId == null) {
            container.api.createAsset(body)
        } else {
            container.api.updateAsset(assetId, body)
            assetId
        }
        onDone(newId)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        saving.value = false
    }
}
