/*
 * Submits one mileage entry built from Compose text state, then clears the inputs and reloads the
 * asset detail; an exception's message goes to error, and savingMileage is reset either way.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.AssetDetail
import kotlinx.coroutines.CoroutineScope

internal class AddMileageAction(
  private val container: AppContainer,
  private val assetId: Int,
  private val logDate: MutableState<String>,
  private val logMiles: MutableState<String>,
  private val logNotes: MutableState<String>,
  private val refreshing: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val detail: MutableState<AssetDetail?>,
  private val savingMileage: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      // Miles that cannot be parsed, such as "" or "abc", are sent as 0.0, and blank notes are
      // sent as null.
      container.api.addMileage(
        assetId,
        logDate.value.trim(),
        logMiles.value.toDoubleOrNull() ?: 0.0,
        logNotes.value.takeIf { it.isNotBlank() },
      )
      // The inputs are cleared only after addMileage returns, so a failed save leaves them filled.
      logDate.value = ""
      logMiles.value = ""
      logNotes.value = ""
      loadAssetDetail(container, assetId, refreshing, error, detail)
    } catch (e: Exception) {
      error.value = e.message
    } finally {
      savingMileage.value = false
    }
  }
}
