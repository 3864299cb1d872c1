/*
 * Shows the user's assets loaded from container.api, with pull-to-refresh, an error line, a create
 * button and an empty-state message. One local load routine owns the three state values: it raises
 * refreshing, clears error, then fills either items or error. It runs once when the screen enters
 * composition and again on each refresh through the remembered coroutine scope. Tapping a row
 * hands that asset to onOpen.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.AssetInfo
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import com.valvinor.finances.nativeapp.ui.components.TwoLineRow
import com.valvinor.finances.nativeapp.util.Money
import kotlinx.coroutines.launch

@Composable
fun AssetsScreen(container: AppContainer, onBack: (() -> Unit)? = null, onCreate: () -> Unit, onOpen: (AssetInfo) -> Unit) {
    val scope = rememberCoroutineScope()
    var items by remember { mutableStateOf(emptyList<AssetInfo>()) }
    var error by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    // Only ordinary exceptions become an error message; anything else is rethrown.
    suspend fun load() {
        refreshing = true
        // Cleared first so a message from an earlier failed load disappears once a retry starts.
        error = null
        try {
            // On failure items is left unchanged, so the previously loaded list stays visible
            // under the error.
            items = container.api.assets()
        } catch (e: Exception) {
            error = e.message
        } finally {
            refreshing = false
        }
    }
    // The constant Unit key means this runs once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }
    ScreenWithOptionalBack("Assets", onBack) {
        RefreshList(refreshing, { scope.launch { load() } }) {
            item { ErrorText(error) }
            item { TextButton(onClick = onCreate, modifier = Modifier.fillMaxWidth()) { Text("+ New asset") } }
            // Shown only after a load finished successfully with nothing, never while loading or
            // after an error.
            if (items.isEmpty() && error == null && !refreshing) item { Text("No assets yet.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Keying by id keeps each row's identity stable when a refresh reorders the list.
            items(items, key = { it.id }) { asset ->
                TwoLineRow(asset.rowTitle(), asset.rowSubtitle(), trailing = asset.rowTrailing(), onClick = { onOpen(asset) })
            }
        }
    }
}

// Row texts of an asset in the list: name; type and acquisition date; cost basis.
private fun AssetInfo.rowTitle(): String = name

/**
 * A blank type and a null date are both dropped, so type "Car" with no date gives "Car", and
 * neither gives an empty string.
 */
private fun AssetInfo.rowSubtitle(): String = listOfNotNull(assetType.ifBlank { null }, acquisitionDate).joinToString(" · ")

private fun AssetInfo.rowTrailing(): String = Money.format(costBasis)
