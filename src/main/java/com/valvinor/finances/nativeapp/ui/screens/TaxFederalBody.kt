/*
 * Shows a filing's federal tax form as editable fields, with its computed results beneath and
 * buttons that send the form to the server. All state lives in MutableState holders owned by the
 * caller and shared with the helpers. Loading fills both the form and computed maps. Typing
 * changes only the local form. Dry-run and mark-booked replace only the computed values. The
 * saving flag disables the save, dry-run and apply buttons while one of them runs.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import com.valvinor.finances.nativeapp.ui.components.TwoLineRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Loads the federal snapshot of a filing into the form and computed state;
// failures are shown as the error text and the refresh flag is always cleared.
internal suspend fun loadTaxFederal(
    container: AppContainer,
    filingId: Int,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    form: MutableState<Map<String, String>>,
    computed: MutableState<Map<String, String>>,
) {
    // The error is cleared up front so an old failure does not stay on screen during a retry that
    // succeeds.
    refreshing.value = true; error.value = null
    try {
        val snap = container.api.taxFederal(filingId)
        // Both maps are replaced whole, so edits that were never saved are lost on every refresh.
        form.value = snap.form; computed.value = snap.computed
    } catch (e: Exception) {
        // A failure whose exception has no message leaves the error null, just as a success does.
        error.value = e.message
    } finally {
        refreshing.value = false
    }
}

@Composable
internal fun taxFederalBody(
    scope: CoroutineScope,
    container: AppContainer,
    filingId: Int,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    form: MutableState<Map<String, String>>,
    computed: MutableState<Map<String, String>>,
    message: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    RefreshList(
        refreshing = refreshing.value,
        onRefresh = { scope.launch { loadTaxFederal(container, filingId, refreshing, error, form, computed) } },
    ) {
        item { ErrorText(error.value) }
        // The message is cleared when each save, dry-run or apply starts, so it only ever reflects
        // the latest action.
        if (message.value != null) item { Text(message.value!!) }
        federalFormFields.forEach { (key, label) ->
            item {
                // A key the server did not send shows as an empty field instead of being left out.
                val v = form.value[key].orEmpty()
                OutlinedTextField(
                    value = v,
                    onValueChange = { nv -> form.value = form.value + (key to nv) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(label) },
                )
            }
        }
        // The section stays hidden until a load, dry-run or mark-booked returns computed values.
        if (computed.value.isNotEmpty()) {
            item { Text("Computed", style = MaterialTheme.typography.titleSmall) }
            computed.value.forEach { (k, v) -> item { TwoLineRow(k, v, "") } }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    enabled = !saving.value,
                    onClick = {
                        scope.launch {
                            saving.value = true; error.value = null; message.value = null
                            // Save replaces the whole form with the server's snapshot, so any text
                            // typed while the request is in flight is overwritten. The helper clears
                            // the saving flag on both outcomes, so both buttons become enabled again.
                            saveTaxFederal(container, filingId, form, message, refreshing, error, computed, saving)
                        }
                    },
                ) { Text("Save") }
                TextButton(
                    enabled = !saving.value,
                    onClick = {
                        scope.launch {
                            saving.value = true; error.value = null; message.value = null
                            // Dry-run sends the current local form but writes back only the
                            // computed map, so the typed values survive.
                            runCatching { container.api.dryRunTaxFederal(filingId, form.value) }
                                .onSuccess { snap -> computed.value = snap.computed; message.value = "Dry-run complete." }
                                .onFailure { error.value = it.message }
                            // runCatching catches the failure, so this line runs on both outcomes.
                            saving.value = false
                        }
                    },
                ) { Text("Dry-run") }
            }
        }
        item {
            // Fills the form from the stored income and expenses of the tax year, then reloads.
            TextButton(
                enabled = !saving.value,
                onClick = {
                    saving.value = true; error.value = null; message.value = null
                    scope.launch { taxFederalApplyFromBooks(container, filingId, form, message, refreshing, error, computed, saving) }
                },
            ) { Text("Apply from books") }
        }
        item {
            // This button does not check or set the saving flag, and it keeps any earlier message
            // until it succeeds.
            TextButton(onClick = {
                scope.launch {
                    error.value = null
                    runCatching { container.api.taxFederalMarkBooked(filingId) }
                        .onSuccess { snap -> computed.value = snap.computed; message.value = "Marked booked." }
                        .onFailure { error.value = it.message }
                }
            }) { Text("Mark booked into system of record") }
        }
    }
}
