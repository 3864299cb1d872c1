/*
 * Lays out a bill template form as a scrollable list of rows, with every piece of form state owned
 * by the caller and passed in as a MutableState. Small top-level accessors read or assign each
 * state's value, and the row builders use them rather than touching the state directly. The
 * composable assembles one remembered list-builder lambda and hands it to RefreshList. The rows
 * run in a fixed order: error text, vendor picker, text fields, category row, auto-generate
 * toggle, save item and, for an existing template only, a delete item.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.BillVendorInfo
import com.valvinor.finances.nativeapp.data.CategoryInfo
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import kotlinx.coroutines.CoroutineScope

/**
 * Each accessor reads or assigns the state's value and nothing more. The internal ones are usable
 * elsewhere in the module, while the private ones are limited to this file.
 */
internal fun readVendorText(state: MutableState<String>) = state.value
private fun writeVendorText(state: MutableState<String>, value: String) { state.value = value }
internal fun readDescriptorText(state: MutableState<String>) = state.value
private fun writeDescriptorText(state: MutableState<String>, value: String) { state.value = value }
internal fun readAmountText(state: MutableState<String>) = state.value
private fun writeAmountText(state: MutableState<String>, value: String) { state.value = value }
internal fun readNotesText(state: MutableState<String>) = state.value
private fun writeNotesText(state: MutableState<String>, value: String) { state.value = value }
internal fun readAutoGenerate(state: MutableState<Boolean>) = state.value
private fun writeAutoGenerate(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readCategories(state: MutableState<List<CategoryInfo>>) = state.value
private fun writeCategories(state: MutableState<List<CategoryInfo>>, value: List<CategoryInfo>) { state.value = value }
private fun readVendors(state: MutableState<List<BillVendorInfo>>) = state.value
private fun writeVendors(state: MutableState<List<BillVendorInfo>>, value: List<BillVendorInfo>) { state.value = value }
internal fun readSelectedCategoryId(state: MutableState<Int?>) = state.value
private fun writeSelectedCategoryId(state: MutableState<Int?>, value: Int?) { state.value = value }
internal fun readSelectedVendorId(state: MutableState<Int?>) = state.value
private fun writeSelectedVendorId(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun readCatMenu(state: MutableState<Boolean>) = state.value
private fun writeCatMenu(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readVendorMenu(state: MutableState<Boolean>) = state.value
private fun writeVendorMenu(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readError(state: MutableState<String?>) = state.value
internal fun writeError(state: MutableState<String>, value: String) { state.value = value }
private fun readSaving(state: MutableState<Boolean>) = state.value
internal fun writeSaving(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readConfirmDelete(state: MutableState<Boolean>) = state.value
internal fun writeConfirmDelete(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Holds no state of its own. Every value shown or edited lives in the parameters, so the caller
 * decides the lifetime of the form data.
 */
@Composable
internal fun billTemplateEditBody(
    scope: CoroutineScope,
    templateId: Int?,
    container: AppContainer,
    onDone: () -> Unit,
    error: MutableState<String?>,
    vendorMenu: MutableState<Boolean>,
    vendors: MutableState<List<BillVendorInfo>>,
    selectedVendorId: MutableState<Int?>,
    vendor: MutableState<String>,
    descriptor: MutableState<String>,
    catMenu: MutableState<Boolean>,
    categories: MutableState<List<CategoryInfo>>,
    selectedCategoryId: MutableState<Int?>,
    amount: MutableState<String>,
    notes: MutableState<String>,
    autoGenerate: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
) {
    // The builder is rebuilt only when scope, templateId, container or onDone changes. Field
    // values are read inside each item's content rather than captured, so typing or toggling
    // recomposes the affected rows without rebuilding the lambda.
    val buildList: LazyListScope.() -> Unit = remember(scope, templateId, container, onDone) {
        {
            // The error state is nullable and is passed as-is, so whatever ErrorText does with
            // null applies here.
            item { ErrorText(readError(error)) }
            item {
                TextButton(onClick = { writeVendorMenu(vendorMenu, true) }) {
                    // The button label comes from the loaded vendor list together with the
                    // selected vendor id.
                    vendorRecordText(vendors, selectedVendorId)
                }
                // The menu sits in the same item as its button. Dismissing it goes through
                // dismissVendorMenu, while opening sets the flag directly.
                DropdownMenu(expanded = readVendorMenu(vendorMenu), onDismissRequest = { dismissVendorMenu(vendorMenu) }) {
                    // The vendor and descriptor text states are passed in with the selection and
                    // menu flag. Picking an entry can therefore touch those fields as well as the
                    // selection.
                    vendorDropdownItems(selectedVendorId, vendorMenu, vendors, vendor, descriptor)
                }
            }
            item { vendorField(vendor) }
            item { descriptorField(descriptor) }
            item { categoryRow(catMenu, categories, selectedCategoryId) }
            item { amountField(amount) }
            item { notesField(notes) }
            item { autoGenerateToggle(autoGenerate) }
            item {
                // The save row receives every field state plus the saving and error states. The
                // template id is passed through unchanged, including null for a template not yet
                // stored.
                saveButtonItem(scope, templateId, container, onDone, saving, vendor, descriptor, selectedCategoryId, amount, selectedVendorId, notes, autoGenerate, error)
            }
            // Only an existing template can be deleted
            if (templateId != null) {
                // The delete row uses confirmDelete for its confirmation step and reports problems
                // through the same error state as saving.
                item { BillTemplateDeleteItem(scope, container, templateId, onDone, confirmDelete, error) }
            }
        }
    }
    // Refreshing is always false and the refresh handler is empty, so a refresh gesture does
    // nothing on this screen.
    RefreshList(refreshing = false, onRefresh = { }, content = buildList)
}
