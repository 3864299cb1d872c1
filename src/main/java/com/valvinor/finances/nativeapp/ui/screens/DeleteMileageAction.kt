/*
 * Deletes one mileage log and then reloads its asset's detail, exposed as a no-argument callback
 * that starts the work in the scope it was built with.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.AssetDetail
import com.valvinor.finances.nativeapp.data.MileageLogInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteMileageAction(
  private val scope: CoroutineScope,
  private val container: AppContainer,
  private val log: MileageLogInfo,
  private val assetId: Int,
  private val refreshing: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val detail: MutableState<AssetDetail?>,
) : () -> Unit {
  override fun invoke() {
    // launch returns at once, so invoke does not wait, and unlike AddMileageAction there is no
    // busy flag to reset.
    scope.launch {
      try {
        container.api.deleteMileage(log.id)
        loadAssetDetail(container, assetId, refreshing, error, detail)
      } catch (e: Exception) {
        // This catch also covers failures in the reload, not only in the delete.
        error.value = e.message
      }
    }
  }
}
