/*
 * Saves the customer form through container.api, creating a customer when customerId is null and
 * otherwise updating the customer with that id. Each field state is first read into a local value,
 * and both calls then receive those values in the same order. On success onDone runs. Any
 * exception puts its message into errorState instead, and savingState is set back to false in
 * every outcome.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState

import com.valvinor.finances.nativeapp.data.AppContainer

internal suspend fun saveCustomer(
    customerId: Int?,
    container: AppContainer,
    onDone: () -> Unit,
    nameState: MutableState<String>,
    companyNameState: MutableState<String>,
    emailState: MutableState<String>,
    phoneState: MutableState<String>,
    cityState: MutableState<String>,
    addressLine1State: MutableState<String>,
    addressLine2State: MutableState<String>,
    regionState: MutableState<String>,
    postalCodeState: MutableState<String>,
    countryState: MutableState<String>,
    taxIdState: MutableState<String>,
    notesState: MutableState<String>,
    selectedCategoryIdState: MutableState<Int?>,
    hourlyHeatRateState: MutableState<String>,
    errorState: MutableState<String?>,
    savingState: MutableState<Boolean>,
) {
    try {
        // A null id creates a new customer; otherwise the existing one is updated.
        // Blank optional fields are sent as null.
        val api = container.api
        // Only the name is trimmed, and it is never turned into null, so a blank name is sent as
        // an empty string.
        val name = nameState.value.trim()
        // ifBlank keeps non-blank text as it is, so " Acme " is sent with its spaces.
        val companyName = companyNameState.value.ifBlank { null }
        val email = emailState.value.ifBlank { null }
        val phone = phoneState.value.ifBlank { null }
        val city = cityState.value.ifBlank { null }
        val addressLine1 = addressLine1State.value.ifBlank { null }
        val addressLine2 = addressLine2State.value.ifBlank { null }
        val region = regionState.value.ifBlank { null }
        val postalCode = postalCodeState.value.ifBlank { null }
        val country = countryState.value.ifBlank { null }
        val taxId = taxIdState.value.ifBlank { null }
        val notes = notesState.value.ifBlank { null }
        val categoryId = selectedCategoryIdState.value
        // An unparsable rate is sent as null instead of throwing: "45.5" gives 45.5, while "45,5"
        // or an empty field gives null.
        val hourlyHeatRate = hourlyHeatRateState.value.toDoubleOrNull()
        if (customerId == null) {
            api.createCustomer(
                name,
                companyName,
                email,
                phone,
                city,
                addressLine1,
                addressLine2,
                region,
                postalCode,
                country,
                taxId,
                notes,
                categoryId,
                hourlyHeatRate,
            )
        } else {
            api.updateCustomer(
                customerId,
                name,
                companyName,
                email,
                phone,
                city,
                addressLine1,
                addressLine2,
                region,
                postalCode,
                country,
                taxId,
                notes,
                categoryId,
                hourlyHeatRate,
            )
        }
        // This line is reached only when the create or update call returns without throwing.
        onDone()
    } catch (e: Exception) {
        errorState.value = e.message
    } finally {
        // This runs after both onDone and the error branch, so the saving flag never stays true.
        savingState.value = false
    }
}
