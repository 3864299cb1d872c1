/*
 * Wraps a load of one asset's detail as a suspend function of a CoroutineScope, handing the shared
 * refreshing, error and detail states to loadAssetDetail.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.AssetDetail
import kotlinx.coroutines.CoroutineScope

internal class AssetDetailInitialLoad(
  private val container: AppContainer,
  private val assetId: Int,
  private val refreshing: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val detail: MutableState<AssetDetail?>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The scope argument is unused, and the load runs in the caller's coroutine.
    loadAssetDetail(
      container,
      assetId,
      refreshing,
      error,
      detail,
    )
  }
}
