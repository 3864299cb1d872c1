/*
 * Sends the budget item form's values to the API, creating the item when itemId is null and
 * updating it otherwise, then calls onDone. A failure sets error, and saving is reset to false
 * either way.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer

internal suspend fun saveBudgetItem(
    itemId: Int?,
    container: AppContainer,
    onDone: () -> Unit,
    amount: MutableState<String>,
    name: MutableState<String>,
    selectedCategoryId: MutableState<Int?>,
    period: MutableState<String>,
    type: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>
) {
    try {
        // An unparsable amount such as "" or "abc" becomes 0.0, and a blank name is sent as null.
        // Period and type are sent untrimmed.
        val amt = amount.value.toDoubleOrNull() ?: 0.0
        val nm = if (name.value.isBlank()) null else name.value
        val catId = selectedCategoryId.value
        if (itemId == null) {
            container.api.createBudgetItem(nm, catId, amt, period.value, type.value)
        } else {
            container.api.updateBudgetItem(itemId, nm, catId, amt, period.value, type.value)
        }
        onDone()
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        saving.value = false
    }
}
