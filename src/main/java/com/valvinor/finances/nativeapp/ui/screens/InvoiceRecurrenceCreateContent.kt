/*
 * Builds a recurring-invoice creation form as rows of a refresh list, with all form state hoisted
 * into MutableState holders that the caller owns and passes in. The screen reads those holders
 * through delegated values, so it recomposes when they change. Child rows and the template
 * dropdown write back through small setter helpers. The create button sets the saving flag, then
 * launches invoiceRecurrenceCreate on the caller's scope and hands it the same holders. The button
 * stays disabled while a save is running or until a template is chosen.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.CustomerInfo
import com.valvinor.finances.nativeapp.data.InvoiceTemplateInfo
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

/**
 * Only reads and writes the passed holders and keeps no state of its own, so the caller's holders
 * are the single source of truth for every row.
 */
@Composable
fun invoiceRecurrenceCreateContent(
    scope: CoroutineScope,
    container: AppContainer,
    onDone: () -> Unit,
    errorState: MutableState<String?>,
    templateMenuState: MutableState<Boolean>,
    templatesState: MutableState<List<InvoiceTemplateInfo>>,
    selectedTemplateIdState: MutableState<Int?>,
    vendorMenuState: MutableState<Boolean>,
    customersState: MutableState<List<CustomerInfo>>,
    selectedVendorIdState: MutableState<Int?>,
    frequencyState: MutableState<String>,
    nextRunDateState: MutableState<String>,
    savingState: MutableState<Boolean>,
) {
    // The by-delegates read the current values during composition, so changing any of these
    // holders recomposes the form.
    val error by errorState
    val templateMenuOpen by templateMenuState
    val templates by templatesState
    val selectedTemplateId by selectedTemplateIdState
    // The list never shows itself refreshing, and the refresh callback does nothing, so a pull
    // gesture has no effect.
    RefreshList(refreshing = false, onRefresh = {}) {
        item { ErrorText(error) }
        item {
            TextButton(onClick = { templateMenuState.value = true }) {
                // The label looks up the selected id among the loaded templates, for example
                // "Template: Monthly" when it matches a template named Monthly. It falls back to
                // "Template: Select" when the id is null or matches no template.
                Text("Template: ${templates.find { it.id == selectedTemplateId }?.name ?: "Select"}")
            }
            // Opening depends only on templateMenuState. Tapping outside the menu resets that
            // state to false.
            DropdownMenu(
                expanded = templateMenuOpen,
                onDismissRequest = { templateMenuState.value = false },
            ) {
                // Adds one entry per loaded template, in list order. An empty template list gives
                // an empty menu.
                templates.forEach { info ->
                    DropdownMenuItem(
                        text = { templateMenuItemText(info) },
                        onClick = { selectTemplate(info, selectedTemplateIdState, templateMenuState) },
                    )
                }
            }
        }
        // The remaining rows receive the item scope and the same state holders, so edits made in
        // them are visible to the create button.
        item { vendorItem(vendorMenuState, customersState, selectedVendorIdState, this) }
        item { frequencyItem(frequencyState, this) }
        item { nextRunDateItem(nextRunDateState, this) }
        // The create button reads the current template, vendor, frequency and next-run date from their
        // states when saving, and reports through errorState and savingState.
        item {
            InvoiceRecurrenceCreateButton(
                scope,
                container,
                onDone,
                savingState,
                selectedTemplateIdState,
                frequencyState,
                nextRunDateState,
                selectedVendorIdState,
                errorState,
            )
        }
    }
}

/**
 * The helpers below each wrap a single read or write of one holder, so callers outside the
 * composable never touch .value directly.
 */
private fun customersOf(state: MutableState<List<CustomerInfo>>): List<CustomerInfo> = state.value

private fun setCustomers(state: MutableState<List<CustomerInfo>>, list: List<CustomerInfo>) {
    state.value = list
}

/**
 * These public getters let the create button read the latest selections at the moment it is
 * composed.
 */
fun selectedTemplateIdOf(state: MutableState<Int?>): Int? = state.value

private fun setSelectedTemplateId(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

fun selectedVendorIdOf(state: MutableState<Int?>): Int? = state.value

private fun setSelectedVendorId(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

fun frequencyOf(state: MutableState<String>): String = state.value

private fun setFrequency(state: MutableState<String>, value: String) {
    state.value = value
}

fun nextRunDateOf(state: MutableState<String>): String = state.value

private fun setNextRunDate(state: MutableState<String>, value: String) {
    state.value = value
}

private fun templateMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setTemplateMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun vendorMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setVendorMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The error and saving getters are internal because they are read only within this module.
 */
internal fun errorOf(state: MutableState<String?>): String? = state.value

fun setError(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun savingOf(state: MutableState<Boolean>): Boolean = state.value

fun setSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Create button shown as the last item of the recurring-invoice form.
@Composable
internal fun LazyItemScope.InvoiceRecurrenceCreateButton(
    scope: CoroutineScope,
    container: AppContainer,
    onDone: () -> Unit,
    savingState: MutableState<Boolean>,
    selectedTemplateIdState: MutableState<Int?>,
    frequencyState: MutableState<String>,
    nextRunDateState: MutableState<String>,
    selectedVendorIdState: MutableState<Int?>,
    errorState: MutableState<String?>,
) {
    // The saving flag is set synchronously in the click handler, before the coroutine starts. The
    // next recomposition then disables the button and shows the saving label, even while the
    // launched work is still pending.
    Button(
        onClick = {
            setSaving(savingState, true)
            scope.launch {
                // Runs on the caller's scope, so the work follows that scope's lifetime rather
                // than this item's composition.
                invoiceRecurrenceCreate(container, onDone, selectedTemplateIdState, frequencyState, nextRunDateState, selectedVendorIdState, errorState, savingState)
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !savingOf(savingState) && selectedTemplateIdOf(selectedTemplateIdState) != null,
    ) {
        // While savingState is true, the label reads "Saving…" with an ellipsis, and otherwise
        // "Create".
        Text(if (savingOf(savingState)) "Saving\u2026" else "Create")
    }
}

/**
 * Shows only the template's name. Selection is handled by the menu item's onClick.
 */
@Composable
private fun templateMenuItemText(info: InvoiceTemplateInfo) {
    Text(info.name)
}

// Picking a template selects its id and closes the menu.
private fun selectTemplate(info: InvoiceTemplateInfo, selectedTemplateIdState: MutableState<Int?>, templateMenuState: MutableState<Boolean>) {
    // The id is stored first and then the menu closes, so the next composition shows the new label
    // with the menu collapsed.
    setSelectedTemplateId(selectedTemplateIdState, info.id)
    setTemplateMenuOpen(templateMenuState, false)
}
