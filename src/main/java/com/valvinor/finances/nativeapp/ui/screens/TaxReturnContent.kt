/*
 * Loads one jurisdiction's tax return for a filing into caller-owned Compose state and renders it
 * as a refreshable list with editable fields, computed values and save, compute, submit and accept
 * actions. loadTaxReturn fetches the return and writes the form and computed maps.
 * TaxReturnContent reads those same MutableState holders. Each action launches on the given scope,
 * raises saving to disable the buttons, clears message and error, calls the API, then reloads
 * through loadTaxReturn. Form edits stay local until Save sends the whole map.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.TaxFormUpdate
import com.valvinor.finances.nativeapp.data.TaxReturnSnapshot
import com.valvinor.finances.nativeapp.data.TaxSubmitPayload
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import kotlinx.coroutines.launch

// Federal returns come from their own endpoint and are mapped onto the common snapshot shape.
internal suspend fun loadTaxReturn(
    code: String,
    container: AppContainer,
    filingId: Int,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    form: MutableState<Map<String, String>>,
    computed: MutableState<Map<String, String>>,
) {
    // The flag is raised before the try and lowered in finally, so the refresh indicator clears
    // whether the fetch succeeds or throws.
    refreshing.value = true
    // Clearing first means a successful reload hides the text of an earlier failure.
    error.value = null
    try {
        // The match is exact, so any other string, including a lowercase "federal", goes to
        // taxReturn as a jurisdiction code.
        val snap =
            if (code == "FEDERAL") {
                val f = container.api.taxFederal(filingId)
                // returnId and status are copied into the snapshot, but this function only reads
                // its form and computed maps.
                TaxReturnSnapshot(
                    filingId = f.filingId,
                    jurisdictionCode = "FEDERAL",
                    returnId = f.returnId,
                    status = f.status,
                    form = f.form,
                    computed = f.computed,
                )
            } else {
                container.api.taxReturn(filingId, code)
            }
        // The server's form replaces the whole map, so unsaved local edits are lost on every
        // reload, including the reloads after save, submit and accept.
        form.value = snap.form
        computed.value = snap.computed
    } catch (e: Exception) {
        // Form and computed keep their previous values on failure; an exception with no message
        // sets error to null, the same state value as no error.
        error.value = e.message
    } finally {
        refreshing.value = false
    }
}

/**
 * Nothing in this composable starts the first load; the lists stay empty until loadTaxReturn runs,
 * for example through a pull to refresh.
 */
@Composable
internal fun TaxReturnContent(
    scope: kotlinx.coroutines.CoroutineScope,
    code: String,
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
        onRefresh = { scope.launch { loadTaxReturn(code, container, filingId, refreshing, error, form, computed) } },
    ) {
        item { ErrorText(error.value) }
        if (message.value != null) {
            item { Text(message.value.orEmpty(), modifier = Modifier.padding(16.dp)) }
        }
        // Sorting gives a stable alphabetical field order whatever order the map has; for example,
        // keys "wages" and "agi" show as agi, then wages.
        val keys = form.value.keys.sorted()
        if (keys.isEmpty()) {
            item { Text("No form fields yet.", modifier = Modifier.padding(16.dp)) }
        }
        for (k in keys) {
            item {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    OutlinedTextField(
                        value = form.value[k].orEmpty(),
                        onValueChange = { v -> form.value = form.value + (k to v) },
                        label = { Text(k) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
        if (computed.value.isNotEmpty()) {
            item {
                Text("Computed", Modifier.padding(16.dp))
            }
            // Computed rows keep the map's own order, unlike the sorted form fields.
            for ((k, v) in computed.value) {
                item {
                    ListItem(headlineContent = { Text(k) }, supportingContent = { Text(v) })
                }
            }
        }
        item {
            Column(Modifier.padding(16.dp)) {
                Button(
                    onClick = {
                        scope.launch {
                            saving.value = true
                            message.value = null
                            error.value = null
                            try {
                                // The return is fetched again only to get its returnId, because
                                // the screen state holds just the two maps; each save costs an
                                // extra request.
                                val snap =
                                    if (code == "FEDERAL") {
                                        val f = container.api.taxFederal(filingId)
                                        TaxReturnSnapshot(
                                            filingId = f.filingId,
                                            jurisdictionCode = "FEDERAL",
                                            returnId = f.returnId,
                                            status = f.status,
                                            form = f.form,
                                            computed = f.computed,
                                        )
                                    } else {
                                        container.api.taxReturn(filingId, code)
                                    }
                                // The entire local form map is sent, not only the fields that were
                                // changed.
                                container.api.taxPatch(snap.returnId, TaxFormUpdate(form = form.value))
                                // loadTaxReturn catches its own failures, so if the reload fails,
                                // "Saved" still shows next to the reload's error.
                                message.value = "Saved"
                                loadTaxReturn(code, container, filingId, refreshing, error, form, computed)
                            } catch (e: Exception) {
                                error.value = e.message
                            } finally {
                                saving.value = false
                            }
                        }
                    },
                    enabled = !saving.value,
                ) {
                    Text("Save changes")
                }
            }
        }
        item {
            // Compute fills the form from the books (the tax year's stored income and expenses),
            // then reloads the computed values.
            TaxReturnComputeButton(scope, container, filingId, code, saving, message) { c, id, k ->
                applyTaxReturn(c, id, k, form, message, refreshing, error, computed, saving)
            }
        }
        item {
            // Computed once per composition of this item, the flag routes both buttons to the
            // federal or the per-jurisdiction endpoints.
            val fed = code == "FEDERAL"
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = {
                        scope.launch {
                            saving.value = true
                            error.value = null
                            message.value = null
                            try {
                                if (fed) {
                                    val f = container.api.taxFederal(filingId)
                                    // Federal submit and accept use the same endpoint, accept
                                    // adding a body with accepted set; other jurisdictions use the
                                    // separate taxSubmit and taxAccept calls.
                                    container.api.taxFederalSubmit(f.returnId)
                                    message.value = "Submitted"
                                } else {
                                    val snap = container.api.taxReturn(filingId, code)
                                    container.api.taxSubmit(snap.returnId)
                                    message.value = "Submitted"
                                }
                                // The reload refreshes only form and computed; the return's status
                                // is never shown on this screen.
                                loadTaxReturn(code, container, filingId, refreshing, error, form, computed)
                            } catch (e: Exception) {
                                error.value = e.message
                            } finally {
                                saving.value = false
                            }
                        }
                    },
                    enabled = !saving.value,
                ) { Text("Submit") }
                Button(
                    onClick = {
                        scope.launch {
                            saving.value = true
                            error.value = null
                            message.value = null
                            try {
                                if (fed) {
                                    val f = container.api.taxFederal(filingId)
                                    container.api.taxFederalSubmit(f.returnId, body = TaxSubmitPayload(accepted = true))
                                    message.value = "Accepted"
                                } else {
                                    val snap = container.api.taxReturn(filingId, code)
                                    container.api.taxAccept(snap.returnId, TaxSubmitPayload(accepted = true))
                                    message.value = "Accepted"
                                }
                                loadTaxReturn(code, container, filingId, refreshing, error, form, computed)
                            } catch (e: Exception) {
                                error.value = e.message
                            } finally {
                                saving.value = false
                            }
                        }
                    },
                    enabled = !saving.value,
                ) { Text("Accept") }
            }
        }
    }
}
