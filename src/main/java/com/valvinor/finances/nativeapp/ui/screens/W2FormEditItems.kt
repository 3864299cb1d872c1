/*
 * Composable list items for a W-2 edit screen: text fields bound to caller-owned string states, a
 * save button and a two-tap delete button. Each field writes its text straight into the state it
 * is given. The save item marks saving before it launches the caller's suspend save on the passed
 * scope. The delete item keeps its armed/confirmed step in a shared confirmDelete state and
 * launches deleteW2Form on the second tap.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.TemplateInfo

// Item composables for the W-2 edit list: the remaining text fields and the save button.
@Composable
internal fun LazyItemScope.W2FormEditBox4Item(
    box4: MutableState<String>,
) {
    // Every keystroke stores the raw text in box4 unchanged, so the state may hold non-numeric or
    // empty strings; nothing here parses or checks it.
    OutlinedTextField(
        value = box4.value,
        onValueChange = { box4.value = it },
        label = { Text("Box 4 - Social Security tax withheld") },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
internal fun LazyItemScope.W2FormEditBox5Item(
    box5: MutableState<String>,
) {
    // Same pass-through binding as box 4, writing into box5.
    OutlinedTextField(
        value = box5.value,
        onValueChange = { box5.value = it },
        label = { Text("Box 5 - Medicare wages") },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
internal fun LazyItemScope.W2FormEditBox6Item(
    box6: MutableState<String>,
) {
    OutlinedTextField(
        value = box6.value,
        onValueChange = { box6.value = it },
        label = { Text("Box 6 - Medicare tax withheld") },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
internal fun LazyItemScope.W2FormEditBox16Item(
    box16: MutableState<String>,
) {
    // State fields use the same unparsed string binding as the federal boxes.
    OutlinedTextField(
        value = box16.value,
        onValueChange = { box16.value = it },
        label = { Text("Box 16 - State wages") },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
internal fun LazyItemScope.W2FormEditBox17Item(
    box17: MutableState<String>,
) {
    OutlinedTextField(
        value = box17.value,
        onValueChange = { box17.value = it },
        label = { Text("Box 17 - State income tax") },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
internal fun LazyItemScope.W2FormEditNotesItem(
    notes: MutableState<String>,
) {
    // Notes is free text.
    OutlinedTextField(
        value = notes.value,
        onValueChange = { notes.value = it },
        label = { Text("Notes") },
        modifier = Modifier.fillMaxWidth(),
    )
}

// Enabled only while not saving, once a contact is picked and the year parses as a number.
@Composable
internal fun LazyItemScope.W2FormEditSaveItem(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    selectedContactId: Int?,
    year: String,
    save: suspend CoroutineScope.() -> Unit,
) {
    // saving is set before the launch so the next recomposition disables the button and a quick
    // second tap cannot start another save; nothing in this file sets it back to false.
    Button(
        onClick = {
            saving.value = true
            scope.launch(block = save)
        },
        enabled = !saving.value && selectedContactId != null && year.toIntOrNull() != null,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(if (saving.value) "Saving…" else "Save W-2")
    }
}

//region W2 FORM EDIT

// First tap arms the delete, the second tap runs it.
@Composable
fun LazyItemScope.w2FormEditDeleteItem(
    scope: CoroutineScope,
    container: AppContainer,
    formId: Int,
    onDone: () -> Unit,
    confirmDelete: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // The handler is rebuilt only when scope, container, formId or onDone change; confirmDelete
    // and error are read through their state holders, so they need not be keys.
    TextButton(
        onClick = remember(scope, container, formId, onDone) {
            {
                if (w2FormEditGetConfirmDelete(confirmDelete)) {
                    // The delete (DeleteW2Form.kt) runs on the given scope, so the click handler returns at once.
                    scope.launch { deleteW2Form(container, formId, onDone, error) }
                } else {
                    // Arming only flips the state, and the label below then reads "Confirm
                    // delete".
                    w2FormEditSetConfirmDelete(confirmDelete, true)
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(if (w2FormEditGetConfirmDelete(confirmDelete)) "Confirm delete" else "Delete W-2")
    }
}

//endregion
