/*
 * Builds the employee add-or-edit form as a scrolling list. Each field is an item that reads its
 * MutableState through small get/set helpers and writes edits back into the same holder, so the
 * caller owns all form state. The save item receives every field holder plus the saving and error
 * holders. When an employee id is present, delete and confirmation items follow it. The list
 * content is passed to RefreshList with refreshing off and an empty refresh callback.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import kotlinx.coroutines.CoroutineScope

// State accessors for the employee form and the composable that lays out the form's fields and actions.

private fun setAddressLine1(addressLine1: MutableState<String>, s: String) {
    addressLine1.value = s
}

fun getPostalCode(postalCode: MutableState<String>): String {
    return postalCode.value
}

private fun setPostalCode(postalCode: MutableState<String>, s: String) {
    postalCode.value = s
}

fun getHireDate(hireDate: MutableState<String>): String {
    return hireDate.value
}

private fun setHireDate(hireDate: MutableState<String>, s: String) {
    hireDate.value = s
}

fun getTinLast4(tinLast4: MutableState<String>): String {
    return tinLast4.value
}

private fun setTinLast4(tinLast4: MutableState<String>, s: String) {
    tinLast4.value = s
}

private fun getName(name: MutableState<String>): String = name.value

private fun setName(name: MutableState<String>, s: String) {
    name.value = s
}

private fun getJobTitle(jobTitle: MutableState<String>): String = jobTitle.value

private fun setJobTitle(jobTitle: MutableState<String>, s: String) {
    jobTitle.value = s
}

private fun getEmail(email: MutableState<String>): String = email.value

private fun setEmail(email: MutableState<String>, s: String) {
    email.value = s
}

/**
 * Returns the holder's value unchanged, null included, so ErrorText receives null when no error
 * has been set.
 */
private fun getError(error: MutableState<String?>): String? {
    return error.value
}

fun setError(error: MutableState<String>, s: String) {
    error.value = s
}

private fun getSaving(saving: MutableState<Boolean>): Boolean {
    return saving.value
}

/**
 * This flag decides whether the confirmation item is added below the delete item.
 */
private fun getConfirmDelete(confirmDelete: MutableState<Boolean>): Boolean {
    return confirmDelete.value
}

private fun setConfirmDelete(confirmDelete: MutableState<Boolean>, z: Boolean) {
    confirmDelete.value = z
}

/**
 * Shows the form for a new employee when employeeId is null, or for an existing one otherwise;
 * this also decides whether delete items are added.
 */
@Composable
fun EmployeeFormScreenContent(
    scope: CoroutineScope,
    container: AppContainer,
    employeeId: Int?,
    onDone: () -> Unit,
    error: MutableState<String?>,
    name: MutableState<String>,
    jobTitle: MutableState<String>,
    email: MutableState<String>,
    addressLine1: MutableState<String>,
    city: MutableState<String>,
    region: MutableState<String>,
    postalCode: MutableState<String>,
    country: MutableState<String>,
    hireDate: MutableState<String>,
    tinLast4: MutableState<String>,
    saving: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>
) {
    // The state holders are captured rather than used as keys. Each item reads its holder's value
    // when that item composes, so typing changes the shown text without building a new lambda; the
    // lambda is rebuilt only when scope, container, employeeId or onDone change.
    val content: LazyListScope.() -> Unit = remember(scope, container, employeeId, onDone) {
        {
            // The error text is the first item, so any message appears above all the fields.
            item { ErrorText(getError(error)) }
            item {
                // With singleLine set to false, long input wraps onto more lines instead of
                // scrolling sideways.
                OutlinedTextField(
                    value = getName(name),
                    onValueChange = { setName(name, it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Name") },
                    singleLine = false
                )
            }
            item {
                OutlinedTextField(
                    value = getJobTitle(jobTitle),
                    onValueChange = { setJobTitle(jobTitle, it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Job title") },
                    singleLine = false
                )
            }
            item {
                OutlinedTextField(
                    value = getEmail(email),
                    onValueChange = { setEmail(email, it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Email") },
                    singleLine = false
                )
            }
            // The address, date and tax fields are drawn by helper composables that each take only
            // their own holder.
            item { addressLine1Item(addressLine1) }
            item {    cityItem(city)  }
            item { regionItem(region) }
            item { postalCodeItem(postalCode) }
            item { countryItem(country) }
            item { hireDateItem(hireDate) }
            item { tinLast4Item(tinLast4) }

            // The arguments pass city, region and country before addressLine1 and postalCode,
            // which is not the order of this function's parameters. Keep saveItem's parameter
            // order in step with this call.
            item { saveItem(scope, container, employeeId, onDone, saving, name, jobTitle, email, city, region, country, addressLine1, postalCode, hireDate, tinLast4, error) }

            // Delete actions only exist when editing an existing employee
            if (employeeId != null) {
                item { DeleteEmployeeItem(scope, container, employeeId, onDone, confirmDelete, error) }
                // The flag is read while the list content is built, so the confirmation item is
                // only listed after the flag has been set to true.
                if (getConfirmDelete(confirmDelete)) {
                    item { ConfirmResetItem(confirmDelete) }
                }
            }
        }
    }
    // With refreshing always false and an empty onRefresh, the list shows no refresh progress and
    // a refresh request does nothing.
    RefreshList(refreshing = false, onRefresh = {}, content = content)
}
