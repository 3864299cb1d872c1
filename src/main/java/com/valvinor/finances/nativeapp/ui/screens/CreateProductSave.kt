/*
 * Sends a new product built from the form's state holders to the API, calls onDone on success,
 * stores the exception message in error on failure, and clears saving either way.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer

internal suspend fun createProductSave(
    container: AppContainer,
    onDone: () -> Unit,
    name: MutableState<String>,
    sku: MutableState<String>,
    price: MutableState<String>,
    description: MutableState<String>,
    taxable: MutableState<Boolean>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
            try {
                // Blank sku and description become null, and an unparsable price such as "12,5" or
                // "" becomes 0.0 instead of failing.
                container.api.createProduct(
                    name.value.trim(),
                    sku = sku.value.ifBlank { null },
                    price = price.value.toDoubleOrNull() ?: 0.0,
                    description = description.value.ifBlank { null },
                    taxable = taxable.value,
                )
                onDone()
            } catch (e: Exception) {
                error.value = e.message
            } finally {
                saving.value = false
            }
}
