/*
 * Sends the form values to the API to create a transaction. On success it hands the new id to
 * onDone, and on failure it stores the exception message in error. It only clears saving here and
 * never sets it.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer

/** Creates the transaction from the form fields; blank notes are sent as null. */
internal suspend fun createTransactionSubmit(
  container: AppContainer,
  aid: Int,
  onDone: (Int) -> Unit,
  description: MutableState<String>,
  amount: MutableState<String>,
  type: MutableState<String>,
  date: MutableState<String>,
  categoryId: MutableState<Int?>,
  notes: MutableState<String>,
  error: MutableState<String?>,
  saving: MutableState<Boolean>,
) {
  try {
    val tx = container.api.createTransaction(
      aid,
      description.value.trim(),
      amount.value.toDouble(),
      type.value,
      date.value.trim(),
      categoryId.value,
      notes.value.ifBlank { null },
    )
    onDone(tx.id)
  } catch (e: Exception) {
    error.value = e.message
  } finally {
    saving.value = false
  }
}
