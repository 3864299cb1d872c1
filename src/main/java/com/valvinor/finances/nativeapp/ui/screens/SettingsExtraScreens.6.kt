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
import kotlinx.coroutines.launch

@Composable
fun EntitiesScreen(
    container: AppContainer,
    entities: List<EntityInfo>,
    onEntitiesChanged: suspend (List<EntityInfo>) -> Unit,
    onBack: (() -> Unit)? = null,
) {
    var name by remember { mutableStateOf("") }
    // "personal" is also the value reset() restores.
    var type by remember { mutableStateOf("personal") }
    var editingId by remember { mutableStateOf<Int?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // On failure the error is shown and the current entities list is left as it was.
    fun refreshEntities() {
        scope.launch {
            container.entitiesRepository.refresh()
                .onSuccess { error = null; onEntitiesChanged(it) }
                .onFailure { error = it.message }
        }
    }
    fun reset() {
        name = ""; type = "personal"; editingId = null; error = null; message = null
    }
    ScreenWithOptionalBack("Entities", onBack) {
        RefreshList(refreshing = false, onRefresh = {}) {
            item { ErrorText(error) }
            if (message != null) {
                item { Text(message!!) }
            }
            item { SectionTitle("Known entities") }
            if (entities.isEmpty()) {
                item { EmptyState("No entities", "Create an entity for purchases made by another LLC, judgment, or household.") }
            }
            // Keyed by id so each card keeps its place when the list is refreshed.
            items(entities, key = { it.id }) { entity ->
                CrudListCard(
                    title = entity.name,
                    subtitle = entity.type.displayCase(),
                    secondary = "${entity.purchaseCount} purchases · ${entity.southCloverInvoiceCount} claims",
                    editOpen = editingId == entity.id,
                    onOpenEdit = {
                        editingId = entity.id; name = entity.name; type = entity.type; message = null
                    },
                )
            }
            item { SectionTitle(if (editingId == null) "Create entity" else "Edit entity") }
            item {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Entity name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            }
            item {
                OutlinedTextField(value = type, onValueChange = { type = it }, label = { Text("Type") }, singleLine = true, modifier = Modifier.fillMaxWidth(), placeholder = { Text("personal, business, judgment") })
            }
            if (editingId != null) {
                item {
                    // Leaves edit mode and clears the form
                    OutlinedButton(
                        onClick = { editingId = null; name = ""; type = "personal" },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Cancel edit") }
                }
            }
            item {
                Button(
                    enabled = !saving && name.isNotBlank(),
                    onClick = {
                        scope.launch {
                            saving = true
                            // Name and type are trimmed before sending. The button only checks
                            // that the name is non-blank, so a blank type can still be sent.
                            val draft = EntityDraft(name.trim(), type.trim())
                            // Captured before the request so the outcome can still tell create
                            // from edit. reset() clears editingId before the success message is
                            // chosen.
                            val id = editingId
                            // Creates a new entity, or updates the one being edited
                            val result = if (id == null) {
                                container.apiClient.createEntity(draft)
                            } else {
                                container.apiClient.updateEntity(id, draft)
                            }
                            // reset() also clears message, so the success text has to be set after
                            // it. The list is then reloaded from the repository instead of being
                            // patched in place.
                            result
                                .onSuccess { reset(); message = if (id == null) "Created." else "Edited."; refreshEntities() }
                                .onFailure { error = it.message }
                            // Runs after either outcome of the returned Result. Until then the
                            // button stays disabled, which blocks a second submit while one is in
                            // flight.
                            saving = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (editingId == null) "Create" else "Save") }
            }
        }
    }
}
