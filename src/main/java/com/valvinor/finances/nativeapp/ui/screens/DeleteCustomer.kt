/*
 * Deletes the customer with customerId through container.api, then calls onDone, or, if the call
 * throws, puts the exception's message into errorState.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState

import com.valvinor.finances.nativeapp.data.AppContainer

internal suspend fun deleteCustomer(
    container: AppContainer,
    customerId: Int,
    onDone: () -> Unit,
    errorState: MutableState<String?>,
) {
    try {
        container.api.deleteCustomer(customerId)
        onDone()
    } catch (e: Exception) {
        errorState.value = e.message
    }
}
