/*
 * Deletes one asset through the API and calls onDeleted only if that call returns without
 * throwing; otherwise the exception message is stored in error.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer
import kotlinx.coroutines.CoroutineScope

internal class AssetDeleteAction(
  private val container: AppContainer,
  private val assetId: Int,
  private val onDeleted: () -> Unit,
  private val error: MutableState<String?>,
  private val deleting: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      container.api.deleteAsset(assetId)
      onDeleted()
    } catch (e: Exception) {
      error.value = e.message
    } finally {
      // Cleared in finally so the deleting flag drops on success and failure alike.
      deleting.value = false
    }
  }
}
