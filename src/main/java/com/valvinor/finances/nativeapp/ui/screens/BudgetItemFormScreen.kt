/*
 * Edits one budget item as plain text fields. A keyed effect fetches the categories and, when an
 * id is given, finds that item in the full budget snapshot to prefill the form. Save and Delete
 * set their busy flag and clear the error, then launch saveBudgetItem or deleteBudgetItem on the
 * screen's scope. They pass the state objects themselves rather than their current values.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.CategoryInfo
import com.valvinor.finances.nativeapp.ui.components.CategoryPickerField
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import kotlinx.coroutines.launch

/** Creates a budget item ([itemId] null) or edits and deletes one; [onDone] runs after a save or delete. */
@Composable
fun BudgetItemFormScreen(container: AppContainer, itemId: Int?, onDone: () -> Unit, onBack: (() -> Unit)? = null) {
    val name = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    val selectedCategoryId = remember { mutableStateOf<Int?>(null) }
    // New items start as a monthly expense; a loaded item overwrites both values.
    val period = remember { mutableStateOf("monthly") }
    val type = remember { mutableStateOf("expense") }
    val categories = remember { mutableStateOf<List<CategoryInfo>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    // Saving and deleting are separate flags, so each disables only its own button; Delete stays
    // enabled while a save is running.
    val saving = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on itemId, so a different id reruns the load; categories are fetched even for a new
    // item, since the picker needs them.
    LaunchedEffect(itemId) {
        try {
            categories.value = container.api.categories()
            // The item is the first one in the snapshot whose id matches; if none matches, the
            // fields keep their defaults and no error is shown. A failure while fetching
            // categories skips this lookup entirely.
            val item = itemId?.let { id -> container.api.budget().items.firstOrNull { it.id == id } }
            if (item != null) {
                name.value = item.name
                amount.value = item.amount.toString()
                selectedCategoryId.value = item.categoryId
                period.value = item.period
                type.value = item.type
            }
        } catch (e: Exception) {
            // A null exception message leaves error null, so that failure looks the same as no
            // error.
            error.value = e.message
        }
    }

    ScreenWithOptionalBack(if (itemId == null) "New budget item" else "Budget item", onBack) {
        // The Column is not lazy, so verticalScroll is what keeps the lower fields and buttons
        // reachable on short screens.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            ErrorText(error.value)
            OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("Name") })
            OutlinedTextField(amount.value, { amount.value = it }, Modifier.fillMaxWidth(), label = { Text("Amount") })
            CategoryPickerField("Category", categories.value, selectedCategoryId.value, { selectedCategoryId.value = it })
            OutlinedTextField(period.value, { period.value = it }, Modifier.fillMaxWidth(), label = { Text("Period") })
            OutlinedTextField(type.value, { type.value = it }, Modifier.fillMaxWidth(), label = { Text("Type (expense/income)") })
            // The flag is set before the launch, so the button is disabled from the next frame.
            // Resetting it is left to saveBudgetItem, which receives the state.
            Button(
                onClick = {
                    saving.value = true
                    error.value = null
                    scope.launch { saveBudgetItem(itemId, container, onDone, amount, name, selectedCategoryId, period, type, error, saving) }
                },
                enabled = !saving.value,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            ) { Text(if (saving.value) "Saving…" else "Save") }
            // Delete is offered only when editing an existing item.
            if (itemId != null) {
                TextButton(
                    onClick = {
                        deleting.value = true
                        error.value = null
                        scope.launch { deleteBudgetItem(itemId, container, onDone, error, deleting) }
                    },
                    enabled = !deleting.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Delete budget item") }
            }
        }
    }
}
