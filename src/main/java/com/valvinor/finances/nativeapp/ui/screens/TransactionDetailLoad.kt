/*
 * Fetches the category list and one transaction, then copies the transaction's fields into the
 * editable form states. Refreshing stays set throughout, and any failure message goes to error.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.CategoryInfo
import com.valvinor.finances.nativeapp.data.TxInfo

internal suspend fun transactionDetailLoad(
  container: AppContainer,
  txId: Int,
  refreshing: MutableState<Boolean>,
  error: MutableState<String?>,
  tx: MutableState<TxInfo?>,
  categories: MutableState<List<CategoryInfo>>,
  description: MutableState<String>,
  notes: MutableState<String>,
  date: MutableState<String>,
  amount: MutableState<String>,
  type: MutableState<String>,
  selectedCategoryId: MutableState<Int?>,
) {
  refreshing.value = true
  error.value = null
  try {
    // Categories load first, so if the transaction fetch fails the list is still updated while the
    // form fields keep their old values.
    categories.value = container.api.categories()
    val t = container.api.getTransaction(txId)
    tx.value = t
    description.value = t.description
    notes.value = t.notes ?: ""
    date.value = t.date
    amount.value = t.amount.toString()
    type.value = t.type
    selectedCategoryId.value = t.categoryId
  } catch (e: Exception) {
    error.value = e.message
  } finally {
    refreshing.value = false
  }
}
