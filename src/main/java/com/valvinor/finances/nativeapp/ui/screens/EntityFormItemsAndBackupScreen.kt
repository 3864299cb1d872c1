/*
 * Composable pieces for an entity create/edit form shown as items of a lazy list, plus a screen
 * for exporting a backup. The form pieces hold no state of their own: values and callbacks come
 * from the caller. The reset and save buttons write straight into the caller's MutableState
 * objects. BackupScreen keeps its state and passes it to BackupScreenContent inside
 * ScreenWithOptionalBack.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.ui.components.SectionTitle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.EntityFormTitle(editingId: Int?) {
    // A null editingId means a new entity, so editingId 5 gives "Edit entity" and null gives
    // "Create entity".
    SectionTitle(if (editingId != null) "Edit entity" else "Create entity")
}

@Composable
internal fun LazyItemScope.EntityNameField(name: String, onNameChange: (String) -> Unit) {
    OutlinedTextField(value = name, onValueChange = onNameChange, modifier = Modifier.fillMaxWidth(), label = { EntityNameLabel() })
}

@Composable
internal fun LazyItemScope.EntityTypeField(type: String, onTypeChange: (String) -> Unit) {
    OutlinedTextField(value = type, onValueChange = onTypeChange, modifier = Modifier.fillMaxWidth(), label = { EntityTypeLabel() })
}

/**
 * Takes MutableState holders rather than plain values so that the click can write back into the
 * caller's form state.
 */
@Composable
internal fun LazyItemScope.EntityResetButton(
    editingId: MutableState<Int?>,
    name: MutableState<String>,
    type: MutableState<String>,
) {
    // Clears the form back to a new personal entity.
    TextButton(
        onClick = {
            editingId.value = null
            name.value = ""
            type.value = "personal"
        },
    ) { ResetEntityLabel() }
}

@Composable
internal fun LazyItemScope.EntitySaveButton(
    scope: CoroutineScope,
    editingId: Int?,
    name: String,
    saving: MutableState<Boolean>,
    save: suspend CoroutineScope.() -> Unit,
) {
    // For example, a name of "   " is blank, so the button stays disabled until real text is
    // typed.
    val enabled = !saving.value && name.isNotBlank()
    Button(
        onClick = {
            saving.value = true
            scope.launch(block = save)
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
    ) {
        Text(
            when {
                // Checked first, so an edit in progress shows "Saving…" rather than "Save
                // changes".
                saving.value -> "Saving…"
                editingId != null -> "Save changes"
                else -> "Create"
            },
        )
    }
}

@Composable
fun BackupScreen(
    container: AppContainer,
    onBack: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // Kept with remember so they survive recomposition; error and message start null and exporting
    // starts false.
    val error = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val exporting = remember { mutableStateOf(false) }
    // This scope is cancelled when BackupScreen leaves the composition, which also stops any
    // export launched in it.
    val scope = rememberCoroutineScope()

    ScreenWithOptionalBack("Backup export", onBack) {
        // This screen holds the state, and the content writes every change into it.
        BackupScreenContent(
            scope = scope,
            context = context,
            container = container,
            exporting = exporting,
            error = error,
            message = message,
        )
    }
}

@Composable
private fun EntityNameLabel() {
    Text("Entity name")
}

@Composable
private fun EntityTypeLabel() {
    // The field takes any text; these three values are only listed in the label.
    Text("Type (personal, business, judgment)")
}

@Composable
private fun ResetEntityLabel() {
    Text("Cancel edit")
}
