package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.BankingOverview

/** Reloads the Banking hub overview. */
internal suspend fun bankingHubLoad(
  container: AppContainer,
  refreshing: MutableState<Boolean>,
  error: MutableState<String?>,
  overview: MutableState<BankingOverview?>,
) { bankingHubScreenLoad(container, refreshing, error, overview) }
