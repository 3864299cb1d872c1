/*
 * A single scrolling form for an asset, built on plain string and boolean states. These start at
 * fixed defaults and, when editing an existing asset, are overwritten once from that asset as
 * fetched from the API. The save button hands every state to saveAssetForm in the screen's
 * coroutine scope, and onDone receives the asset's id from there.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import kotlinx.coroutines.launch

/** Creates an asset ([assetId] null) or edits one; [onDone] gets the asset's id after the save. */
@Composable
fun AssetFormScreen(container: AppContainer, assetId: Int?, onDone: (Int) -> Unit, onBack: (() -> Unit)? = null) {
    val name = remember { mutableStateOf("") }
    // These defaults apply to a new asset; when editing, they stay in place only until the fetch
    // succeeds.
    val assetType = remember { mutableStateOf("equipment") }
    val costBasis = remember { mutableStateOf("") }
    val acquisitionDate = remember { mutableStateOf("") }
    val depreciationMethod = remember { mutableStateOf("straight_line") }
    val isVehicle = remember { mutableStateOf(false) }
    val notes = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on assetId, so a create form makes no request at all, and the fetch runs again only if
    // the id changes.
    LaunchedEffect(assetId) {
        if (assetId == null) return@LaunchedEffect
        try {
            // Only the asset part of the detail is used here; the mileage logs are ignored.
            val a = container.api.assetDetail(assetId).asset
            name.value = a.name
            assetType.value = a.assetType
            // The cost basis is turned into text with toString, so the field starts from that text
            // form of the number.
            costBasis.value = a.costBasis.toString()
            // A missing date or missing notes becomes an empty string, so no field ever holds
            // null.
            acquisitionDate.value = a.acquisitionDate.orEmpty()
            depreciationMethod.value = a.depreciationMethod
            isVehicle.value = a.isVehicle
            notes.value = a.notes.orEmpty()
        } catch (e: Exception) {
            // After a failed fetch the fields keep their defaults, with the error shown above
            // them.
            error.value = e.message
        }
    }

    ScreenWithOptionalBack(if (assetId == null) "New asset" else "Edit asset", onBack) {
        // The whole form scrolls as one column, so every field is composed at once.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            ErrorText(error.value)
            OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("Name") })
            OutlinedTextField(assetType.value, { assetType.value = it }, Modifier.fillMaxWidth(), label = { Text("Asset type") })
            OutlinedTextField(costBasis.value, { costBasis.value = it }, Modifier.fillMaxWidth(), label = { Text("Cost basis") })
            OutlinedTextField(acquisitionDate.value, { acquisitionDate.value = it }, Modifier.fillMaxWidth(), label = { Text("Acquisition date (yyyy-MM-dd)") })
            OutlinedTextField(depreciationMethod.value, { depreciationMethod.value = it }, Modifier.fillMaxWidth(), label = { Text("Depreciation method") })
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(isVehicle.value, { isVehicle.value = it })
                Text("Vehicle (keeps a mileage log)")
            }
            OutlinedTextField(notes.value, { notes.value = it }, Modifier.fillMaxWidth(), label = { Text("Notes") })
            Button(
                onClick = {
                    saving.value = true
                    error.value = null
                    scope.launch {
                        // The states themselves are passed rather than their values, so
                        // saveAssetForm reads the fields at the moment it runs and can write back
                        // to error and saving.
                        saveAssetForm(assetId, container, onDone, name, assetType, costBasis, acquisitionDate, depreciationMethod, isVehicle, notes, error, saving)
                    }
                },
                enabled = !saving.value,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            ) { Text(if (saving.value) "Saving…" else "Save asset") }
        }
    }
}
