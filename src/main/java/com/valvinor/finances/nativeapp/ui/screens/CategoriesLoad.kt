package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.CategoryInfo

/** Reloads the categories list. */
internal suspend fun categoriesLoad(
  container: AppContainer,
  refreshing: MutableState<Boolean>,
  error: MutableState<String?>,
  items: MutableState<List<CategoryInfo>>,
) { categoriesScreenLoad(container, refreshing, error, items) }
