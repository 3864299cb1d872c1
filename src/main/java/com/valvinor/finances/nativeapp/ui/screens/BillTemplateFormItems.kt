/*
 * Builds the pieces of a bill template editor as composables that read and write state holders
 * owned by the caller, so each piece only changes the fields it is given and the caller keeps the
 * whole form. The text fields and toggle update state directly on each input. The save and delete
 * buttons pass that state to saveBillTemplateAction and deleteBillTemplateAction inside coroutines
 * launched on the caller's scope. Delete takes two taps, tracked in a shared confirmation flag.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.CategoryInfo
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import com.valvinor.finances.nativeapp.data.BillLinkCandidateInfo
import kotlinx.coroutines.CoroutineScope

// Parts of the bill template editor: the category dropdown items, the amount
// and notes fields, the auto-generate toggle and the save button.
@Composable
internal fun ColumnScope.categoryMenuItems(
    categories: MutableState<List<CategoryInfo>>,
    selectedCategoryId: MutableState<Int?>,
    catMenu: MutableState<Boolean>,
) {
    // Only categories whose type is exactly "expense" are listed. Picking one stores its id and
    // closes the menu by clearing catMenu. With no expense categories the menu is empty, so
    // selectedCategoryId keeps whatever value it already had.
    categories.value.filter { it.type == "expense" }.forEach { cat ->
        DropdownMenuItem(
            text = { Text(cat.name) },
            onClick = {
                selectedCategoryId.value = cat.id
                catMenu.value = false
            },
        )
    }
}

@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.amountField(amount: MutableState<String>) {
    // The typed text is stored as-is, including blank or non-numeric input. Nothing here parses or
    // checks it, and the save button's enabled rule ignores amount.
    OutlinedTextField(
        value = amount.value,
        onValueChange = { amount.value = it },
        label = { Text("Amount (for auto-generate)") },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.notesField(notes: MutableState<String>) {
    // Notes are stored unchanged and may stay empty. The save button does not require them.
    OutlinedTextField(
        value = notes.value,
        onValueChange = { notes.value = it },
        label = { Text("Notes (optional)") },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.autoGenerateToggle(autoGenerate: MutableState<Boolean>) {
    // Each tap inverts the current value, so two taps restore the original setting.
    TextButton(onClick = { autoGenerate.value = !autoGenerate.value }) {
        // The label is read from state, so it follows changes made anywhere else too.
        Text(if (autoGenerate.value) "Auto-generate monthly: on" else "Auto-generate monthly: off")
    }
}

@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.saveButtonItem(
    scope: kotlinx.coroutines.CoroutineScope,
    templateId: Int?,
    container: AppContainer,
    onDone: () -> Unit,
    saving: MutableState<Boolean>,
    vendor: MutableState<String>,
    descriptor: MutableState<String>,
    selectedCategoryId: MutableState<Int?>,
    amount: MutableState<String>,
    selectedVendorId: MutableState<Int?>,
    notes: MutableState<String>,
    autoGenerate: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    Button(
        onClick = {
            saving.value = true
            scope.launch {
                // saving is set to true before the coroutine starts, so the button disables on
                // this tap and a second tap cannot launch another save. This button never sets it
                // back to false; saveBillTemplateAction receives the state for that.
                saveBillTemplateAction(
                    templateId = templateId,
                    container = container,
                    onDone = onDone,
                    selectedCategoryId = selectedCategoryId,
                    amount = amount,
                    vendor = vendor,
                    descriptor = descriptor,
                    selectedVendorId = selectedVendorId,
                    notes = notes,
                    autoGenerate = autoGenerate,
                    error = error,
                    saving = saving,
                )
            }
        },
        // Saving needs a vendor, a descriptor and a category, and no save already running.
        enabled = !saving.value && vendor.value.isNotBlank() && descriptor.value.isNotBlank() && selectedCategoryId.value != null,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The label stays "Saving…" for as long as saving is true, which lasts until something
        // else resets it.
        Text(if (saving.value) "Saving…" else "Save")
    }
}

/**
 * templateId may be null and is passed through unchanged. The remember keys cover scope,
 * container, templateId and onDone, so the click lambda is rebuilt whenever any of them changes.
 */
@Composable
fun LazyItemScope.BillTemplateDeleteItem(
    scope: CoroutineScope,
    container: AppContainer,
    templateId: Int?,
    onDone: () -> Unit,
    confirmDeleteState: MutableState<Boolean>,
    errorState: MutableState<String?>
) {
    // The first tap arms the confirmation; the second tap performs the delete.
    val onClick: () -> Unit = remember(scope, container, templateId, onDone) {
        {
            // The flag is read when the tap happens, not when the lambda was built, so the tap
            // sees the latest armed state.
            if (readConfirmDelete(confirmDeleteState)) {
                // Launching the delete leaves the confirmation flag armed. Errors go to errorState
                // through the action.
                scope.launch { deleteBillTemplateAction(container, templateId, onDone, errorState) }
            } else {
                // Arming only sets the flag. The resulting recomposition changes the label so the
                // user sees the pending confirmation.
                writeConfirmDelete(confirmDeleteState, true)
            }
        }
    }
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        // Example: the first tap sets the flag and this shows "Confirm delete". A second tap then
        // launches the delete.
        Text(if (readConfirmDelete(confirmDeleteState)) "Confirm delete" else "Delete template")
    }
}
