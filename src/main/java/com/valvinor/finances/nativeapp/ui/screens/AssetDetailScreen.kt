/*
 * Shows one asset by id, drawing everything from a single remembered detail state that
 * loadAssetDetail fills from the API. The load runs when assetId changes and again on
 * pull-to-refresh, through action objects that receive the same states. The mileage section and
 * its add form appear only for vehicles. Each action flips its own busy flag before launching in
 * the screen's coroutine scope, so its button disables at once.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.AssetDetail
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.MetricRow
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import com.valvinor.finances.nativeapp.ui.components.SectionTitle
import com.valvinor.finances.nativeapp.ui.components.TwoLineRow
import com.valvinor.finances.nativeapp.util.Money
import kotlinx.coroutines.launch

/** Fetches the asset with its mileage logs into [detail]; a failure keeps the last detail and shows the error. */
internal suspend fun loadAssetDetail(
    container: AppContainer,
    assetId: Int,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    detail: MutableState<AssetDetail?>,
) {
    // Setting refreshing and clearing the error first makes the indicator appear and any stale
    // message disappear while the request runs.
    refreshing.value = true
    error.value = null
    try {
        // Only a successful call replaces the detail, so after a failure the previous asset stays
        // on screen below the error.
        detail.value = container.api.assetDetail(assetId)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        // finally resets the flag whether the call returns or throws, so the spinner cannot stay
        // on after a failure.
        refreshing.value = false
    }
}

/** One asset: its figures, edit and delete, and for a vehicle its mileage log with add and delete. */
@Composable
fun AssetDetailScreen(
    container: AppContainer,
    assetId: Int,
    onEdit: () -> Unit,
    onDeleted: () -> Unit,
    onBack: (() -> Unit)? = null,
) {
    // These states are remembered without keys, so they survive a change of assetId, including
    // half-typed trip fields, and are lost when the screen leaves composition.
    val detail = remember { mutableStateOf<AssetDetail?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val logDate = remember { mutableStateOf("") }
    val logMiles = remember { mutableStateOf("") }
    val logNotes = remember { mutableStateOf("") }
    // Both flags are set to true in the click handlers before launching, so a second tap finds its
    // button disabled and cannot start a duplicate request.
    val savingMileage = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on assetId, so the load restarts, cancelling the one in flight, when a different asset
    // is shown, and not on plain recomposition.
    LaunchedEffect(assetId) { AssetDetailInitialLoad(container, assetId, refreshing, error, detail).invoke(this) }

    // The title falls back to "Asset" until a detail has loaded.
    ScreenWithOptionalBack(detail.value?.asset?.name ?: "Asset", onBack) {
        RefreshList(
            refreshing = refreshing.value,
            onRefresh = { scope.launch { AssetDetailReload(container, assetId, refreshing, error, detail).invoke(this) } },
        ) {
            item { ErrorText(error.value) }
            // Returning here before any detail exists leaves only the error item, so a failed
            // first load shows nothing else.
            val a = detail.value?.asset ?: return@RefreshList
            // listOfNotNull drops a missing acquisition date: type T with date D gives "T · D",
            // and type T alone gives just "T".
            item { MetricRow("Cost basis", Money.format(a.costBasis), listOfNotNull(a.assetType, a.acquisitionDate).joinToString(" · ")) }
            // With no straightLineYears the third argument is null rather than text.
            item { MetricRow("Depreciation", a.depreciationMethod, a.straightLineYears?.let { "$it years" }) }
            item { MetricRow("Business use", "${a.businessUsePercent}%") }
            a.notes?.let { item { Text(it) } }
            item { TextButton(onClick = onEdit, modifier = Modifier.fillMaxWidth()) { Text("Edit asset") } }
            item {
                TextButton(
                    onClick = {
                        deleting.value = true
                        scope.launch { AssetDeleteAction(container, assetId, onDeleted, error, deleting).invoke(this) }
                    },
                    enabled = !deleting.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Delete asset") }
            }
            // Mileage is kept only for vehicles.
            if (a.isVehicle) {
                val logs = detail.value?.mileageLogs.orEmpty()
                // The header total sums the miles of every log, e.g. trips of 12 and 30 give "42
                // mi"; an empty log shows 0.
                item { SectionTitle("Mileage log · ${logs.sumOf { it.miles }} mi") }
                // Keying by log id keeps each row's identity when a log is added or removed.
                items(logs, key = { it.id }) { log ->
                    TwoLineRow(log.logDate, log.notes.orEmpty(), "${log.miles} mi")
                    // DeleteMileageAction is built during composition and used as the click
                    // handler, so it captures this log and the states as they are now.
                    TextButton(onClick = DeleteMileageAction(scope, container, log, assetId, refreshing, error, detail)) {
                        Text("Delete ${log.logDate} trip")
                    }
                }
                // The trip fields hold raw strings, and nothing here checks the date format or the
                // miles before they are handed to AddMileageAction.
                item { OutlinedTextField(logDate.value, { logDate.value = it }, Modifier.fillMaxWidth(), label = { Text("Trip date (yyyy-MM-dd)") }) }
                item { OutlinedTextField(logMiles.value, { logMiles.value = it }, Modifier.fillMaxWidth(), label = { Text("Miles") }) }
                item { OutlinedTextField(logNotes.value, { logNotes.value = it }, Modifier.fillMaxWidth(), label = { Text("Trip notes") }) }
                item {
                    Button(
                        onClick = {
                            savingMileage.value = true
                            scope.launch {
                                AddMileageAction(container, assetId, logDate, logMiles, logNotes, refreshing, error, detail, savingMileage).invoke(this)
                            }
                        },
                        enabled = !savingMileage.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Add mileage") }
                }
            }
        }
    }
}
