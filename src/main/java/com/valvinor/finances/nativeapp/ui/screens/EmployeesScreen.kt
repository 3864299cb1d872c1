/*
 * Shows a pull-to-refresh list of employees fetched through `container.api.employees()`, with an
 * error card, a create button, an empty-state message and one tappable card per employee. Three
 * remembered states (items, error, refreshing) are shared by the screen and `loadEmployees`. Both
 * the first composition and each refresh request run that loader. Tapping a card passes the
 * employee's id to `onEdit`.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.EmployeeInfo
import com.valvinor.finances.nativeapp.ui.components.EmptyState
import com.valvinor.finances.nativeapp.ui.components.ErrorCard
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import kotlinx.coroutines.launch

@Composable
fun EmployeesScreen(
    container: AppContainer,
    onCreate: () -> Unit = {},
    onEdit: (Int) -> Unit = {},
    onBack: (() -> Unit)? = null,
) {
    val items = remember { mutableStateOf<List<EmployeeInfo>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the first load runs once when the screen enters composition and not on
    // each recomposition.
    LaunchedEffect(Unit) { loadEmployees(container, refreshing, error, items) }
    ScreenWithOptionalBack("Employees", onBack) {
        // Remembered so the same lambda is reused across recompositions; loads launched in this
        // scope are cancelled when the screen leaves composition.
        val onRefresh: () -> Unit = remember(scope, container) {
            { scope.launch { loadEmployees(container, refreshing, error, items) } }
        }
        RefreshList(refreshing = refreshing.value, onRefresh = onRefresh) {
            item { error.value?.let { ErrorCard(it) } }
            item { Button(onCreate, Modifier.fillMaxWidth()) { Text("Create employee") } }
            // Hidden while a load is running, so the message appears only after a finished load
            // returns no employees.
            if (items.value.isEmpty() && !refreshing.value) item { EmptyState("No employees yet. Add the first employee.") }
            // Keys by id so each card stays matched to its employee when the list changes; ids
            // must be unique within the list.
            items(items.value, key = { it.id }) { employee ->
                ElevatedCard(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { onEdit(employee.id) },
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(14.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column {
                            Text(employee.name, fontWeight = FontWeight.SemiBold)
                            Text("${employee.jobTitle ?: "No position"} · ${employee.email ?: "No email"}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        // An empty string when there is no hire date keeps the right-hand slot in
                        // the row.
                        Text(employee.hireDate?.let { "Since $it" } ?: "", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

private suspend fun loadEmployees(
    container: AppContainer,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    items: MutableState<List<EmployeeInfo>>,
) {
    // Clears any earlier error before fetching; the finally block resets refreshing whether the
    // call succeeds or throws.
    refreshing.value = true
    error.value = null
    try {
        // Assigned only on success, so a failed reload keeps the previous list on screen beside
        // the error card.
        items.value = container.api.employees()
    } catch (e: Exception) {
        // If the exception has no message, error stays null and no error card is shown.
        error.value = e.message
    } finally {
        refreshing.value = false
    }
}
