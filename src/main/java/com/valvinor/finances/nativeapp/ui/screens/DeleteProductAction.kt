/*
 * Deletes one product through the API and calls onDone on success; unlike the other delete
 * actions, it resets no progress flag.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer

suspend fun deleteProductAction(
    container: AppContainer,
    productId: Int,
    onDone: () -> Unit,
    errorState: MutableState<String?>
) {
    try {
        container.api.deleteProduct(productId)
        onDone()
    } catch (e: Exception) {
        // A failure with no message sets errorState to null.
        errorState.value = e.message
    }
}
