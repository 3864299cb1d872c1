/*
 * Builds the employee list rows for a lazy list and provides create and edit screens that both
 * hand off to one shared form. The list builder reads the error, the employees and the refreshing
 * flag from MutableState holders. Its empty-state row depends on all three together.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.EmployeeInfo
import com.valvinor.finances.nativeapp.ui.components.ErrorText

// Employees list: error text, create button, empty state when nothing is loaded, then one row per employee.
internal fun LazyListScope.employeesListContent(
    error: MutableState<String?>,
    onCreate: () -> Unit,
    employees: MutableState<List<EmployeeInfo>>,
    refreshing: MutableState<Boolean>,
    onEdit: (EmployeeInfo) -> Unit,
) {
    item { ErrorText(error.value) }
    item {
        TextButton(onClick = onCreate, modifier = Modifier.fillMaxWidth()) {
        }
    }
    // The empty state needs all three conditions. An empty list with an error shows only the
    // error, and an empty list while refreshing shows neither.
    if (employees.value.isEmpty() && error.value == null && !refreshing.value) {
        item {
        }
    }
    // Rows are keyed by id, so ids must be unique within the list, because Compose lazy lists
    // reject duplicate keys.
    items(
        items = employees.value,
        key = { it.id },
    ) { _ ->
    }
}

/**
 * Creating differs from editing only by the null employeeId passed to the shared form.
 */
@Composable
fun CreateEmployeeScreen(
    container: AppContainer,
    onDone: () -> Unit,
    onBack: (() -> Unit)? = null,
) = EmployeeFormScreen(container = container, employeeId = null, onDone = onDone, onBack = onBack)

@Composable
fun EditEmployeeScreen(
    container: AppContainer,
    employeeId: Int,
    onDone: () -> Unit,
    onBack: (() -> Unit)? = null,
) = EmployeeFormScreen(container = container, employeeId = employeeId, onDone = onDone, onBack = onBack)
