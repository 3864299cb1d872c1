/*
 * Deletes a transaction through the API and calls onBack only if that succeeds; a failure puts its
 * message in error.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer

internal suspend fun transactionDetailDelete(container: AppContainer, txId: Int, onBack: (() -> Unit)?, error: MutableState<String?>) {
  try {
    container.api.deleteTransaction(txId)
    onBack?.invoke()
  } catch (e: Exception) {
    error.value = e.message
  }
}
