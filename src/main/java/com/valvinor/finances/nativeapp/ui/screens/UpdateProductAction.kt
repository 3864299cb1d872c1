/*
 * Saves edits to one product by turning the form's string and boolean states into the API's typed
 * arguments.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer

suspend fun updateProductAction(
    container: AppContainer,
    productId: Int,
    onDone: () -> Unit,
    nameState: MutableState<String>,
    skuState: MutableState<String>,
    priceState: MutableState<String>,
    descriptionState: MutableState<String>,
    isActiveState: MutableState<Boolean>,
    taxableState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    savingState: MutableState<Boolean>
) {
    try {
        container.api.updateProduct(
            productId = productId,
            name = nameState.value.trim(),
            sku = skuState.value.ifBlank { null },
            price = priceState.value.toDoubleOrNull(),
            description = descriptionState.value.ifBlank { null },
            isActive = isActiveState.value,
            isTaxable = taxableState.value
        )
        onDone()
    } catch (e: Exception) {
        errorState.value = e.message
    } finally {
        // This runs in every outcome, so the saving indicator always resets.
        savingState.value = false
    }
}
