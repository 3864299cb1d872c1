/*
 * Mirrors AssetDetailInitialLoad: a scope-taking suspend function that passes the asset id and the
 * refreshing, error and detail states straight to loadAssetDetail.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.AssetDetail
import kotlinx.coroutines.CoroutineScope

internal class AssetDetailReload(
  private val container: AppContainer,
  private val assetId: Int,
  private val refreshing: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val detail: MutableState<AssetDetail?>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Nothing is caught here, so an exception from loadAssetDetail propagates to whoever invoked
    // this reload.
    loadAssetDetail(
      container,
      assetId,
      refreshing,
      error,
      detail,
    )
  }
}
