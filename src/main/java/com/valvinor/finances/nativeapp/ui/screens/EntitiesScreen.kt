/*
 * Shows the known entities and a form that creates a new entity or edits the one picked from the
 * list. Form fields, the edit target, and the error and status text all live in remembered state.
 * Tapping a row copies that entity into the form and sets editingId, which switches Save from
 * create to update and adds Reset and Delete buttons. After a successful change, the form is
 * cleared and the list is fetched again and passed up through onEntitiesChanged; the entities
 * parameter itself is never patched here.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.EntityInfo
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import com.valvinor.finances.nativeapp.ui.components.EmptyState
import com.valvinor.finances.nativeapp.ui.components.SectionTitle
import com.valvinor.finances.nativeapp.ui.components.TwoLineRow
import kotlinx.coroutines.launch

@Composable
fun EntitiesScreen(
    container: AppContainer,
    entities: List<EntityInfo>,
    onEntitiesChanged: suspend (List<EntityInfo>) -> Unit,
    onBack: (() -> Unit)? = null,
) {
    // Some values are kept as holder objects so the holders themselves, not their current values,
    // can be passed to the helper composables and to entityEditDelete and entityEditSave.
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    val typeState = remember { mutableStateOf("personal") }
    var type by typeState
    val editingIdState = remember { mutableStateOf<Int?>(null) }
    var editingId by editingIdState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var message by remember { mutableStateOf<String?>(null) }
    val savingState = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Reloads entities from the second element of the me() result. A failure only sets error, so
    // the current list stays on screen.
    fun refreshEntities() {
        scope.launch {
            runCatching { container.api.me().second }
                .onSuccess { error = null; onEntitiesChanged(it) }
                .onFailure { error = it.message }
        }
    }
    // Returns the form to create mode, with the type defaulting to "personal".
    fun reset() {
        name = ""; type = "personal"; editingId = null; error = null; message = null
    }
    ScreenWithOptionalBack("Entities", onBack) {
        // Refreshing is passed as a constant false with an empty handler. The list is reloaded
        // only by refreshEntities after a change.
        RefreshList(refreshing = false, onRefresh = {}) {
            item { ErrorText(error) }
            if (message != null) {
                item { Text(message!!) }
            }
            item { SectionTitle("Known entities") }
            if (entities.isEmpty()) {
                item { EmptyState("No entities", "Create an entity for purchases made by another LLC, judgment, or household.") }
            }
            // Rows are keyed by id, so they keep their identity across reloads. The "Editing"
            // marker follows whichever row was tapped last.
            items(entities, key = { it.id }) { entity ->
                TwoLineRow(
                    primary = entity.name,
                    secondary = entity.type.replaceFirstChar { it.uppercase() },
                    trailing = if (editingId == entity.id) "Editing" else "",
                    onClick = {
                        editingId = entity.id; name = entity.name; type = entity.type; message = null
                    },
                )
            }
            item { EntityFormTitle(editingId) }
            item { EntityNameField(name) { name = it } }
            item { EntityTypeField(type) { type = it } }
            if (editingId != null) {
                item { EntityResetButton(editingIdState, nameState, typeState) }
                item {
                    OutlinedButton(
                        onClick = {
                            val id = editingId ?: return@OutlinedButton
                            scope.launch {
                                entityEditDelete({
                                    container.api.deleteEntity(id)
                                    // As on save, reset() runs before message is set, because
                                    // reset() clears message.
                                    reset(); message = "Deleted."; refreshEntities()
                                }, errorState)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Delete entity") }
                }
            }
            item {
                EntitySaveButton(scope, editingId, name, savingState) {
                    // The id and trimmed fields are captured when Save is pressed; for example, "
                    // Home " is sent as "Home".
                    val id = editingId
                    val fields = mapOf("name" to name.trim(), "type" to type.trim())
                    entityEditSave(
                        onSave = {
                            // Creates a new entity, or updates the one being edited
                            if (id == null) container.api.createEntity(it) else container.api.updateEntity(id, it)
                            // reset() also clears message, so the success text has to be set after
                            // it. The list is then reloaded instead of being patched in place.
                            reset(); message = if (id == null) "Created." else "Edited."; refreshEntities()
                        },
                        values = mutableStateOf(fields),
                        error = errorState,
                        saving = savingState,
                    )
                }
            }
        }
    }
}
