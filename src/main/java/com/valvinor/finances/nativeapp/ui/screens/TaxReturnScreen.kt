/*
 * Builds a Compose worksheet screen for one jurisdiction of a tax filing. The screen owns the
 * form, computed values, error, message, refreshing flag and saving flag as MutableState objects.
 * A LaunchedEffect keyed on the filing id and the upper-cased code loads the data. To save, the
 * button sets saving and clears the message. A coroutine then turns each form string into a
 * Boolean, Double or String, posts the result, reports a message or an error, and clears saving.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Posts the form to the federal endpoint and reports the outcome through the shared states. The
 * caller must set savingDelegate to true first, because only this function's finally sets it back
 * to false, on success or failure.
 */
private suspend fun saveTaxFederalFromButton(
    container: AppContainer,
    filingId: Int,
    formDelegate: MutableState<Map<String, String>>,
    messageDelegate: MutableState<String?>,
    refreshingDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
    computedDelegate: MutableState<Map<String, String>>,
    savingDelegate: MutableState<Boolean>,
) {
    try {
        // Each value is tried as a strict Boolean after lowercasing, then as a Double from the
        // original text, and is otherwise kept as a string: "TRUE" becomes true, "12.50" becomes
        // 12.5, "abc" stays "abc".
        val payload = formDelegate.value.mapValues { (_, v) -> v.lowercase().toBooleanStrictOrNull() ?: v.toDoubleOrNull() ?: v }
        container.api.saveTaxFederal(filingId, payload)
        messageDelegate.value = "Saved."
    } catch (exc: Exception) {
        // The exception message may be null. The message state stays null here because the button
        // cleared it before launching.
        errorDelegate.value = exc.message
    } finally {
        savingDelegate.value = false
    }
}

/**
 * Same steps as saveTaxFederalFromButton, also posting to the federal endpoint, for the second
 * save button.
 */
private suspend fun saveTaxFederalFromSecondButton(
    container: AppContainer,
    filingId: Int,
    formDelegate: MutableState<Map<String, String>>,
    messageDelegate: MutableState<String?>,
    refreshingDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
    computedDelegate: MutableState<Map<String, String>>,
    savingDelegate: MutableState<Boolean>,
) {
    try {
        val payload = formDelegate.value.mapValues { (_, v) -> v.lowercase().toBooleanStrictOrNull() ?: v.toDoubleOrNull() ?: v }
        container.api.saveTaxFederal(filingId, payload)
        messageDelegate.value = "Saved."
    } catch (exc: Exception) {
        errorDelegate.value = exc.message
    } finally {
        savingDelegate.value = false
    }
}

// Item content of the first save button in TaxFederalScreen's list.
@Composable
private fun LazyItemScope.TaxFederalFirstSaveButton(
    scope: CoroutineScope,
    container: AppContainer,
    filingId: Int,
    savingDelegate: MutableState<Boolean>,
    messageDelegate: MutableState<String?>,
    formDelegate: MutableState<Map<String, String>>,
    refreshingDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
    computedDelegate: MutableState<Map<String, String>>,
) {
    // Disabled while saving is true, so a second tap cannot start another save until the running
    // one reaches its finally block.
    Button(
        onClick = {
            savingDelegate.value = true
            messageDelegate.value = null
            scope.launch {
                // Runs in the passed scope rather than in the click handler, so the click returns
                // at once while the request runs.
                saveTaxFederalFromButton(
                    container,
                    filingId,
                    formDelegate,
                    messageDelegate,
                    refreshingDelegate,
                    errorDelegate,
                    computedDelegate,
                    savingDelegate,
                )
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !savingDelegate.value,
    ) {
        Text("Save")
    }
}

// Item content of the second save button in TaxFederalScreen's list; its label shows progress.
@Composable
private fun LazyItemScope.TaxFederalSecondSaveButton(
    scope: CoroutineScope,
    container: AppContainer,
    filingId: Int,
    savingDelegate: MutableState<Boolean>,
    messageDelegate: MutableState<String?>,
    formDelegate: MutableState<Map<String, String>>,
    refreshingDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
    computedDelegate: MutableState<Map<String, String>>,
) {
    Button(
        onClick = {
            savingDelegate.value = true
            messageDelegate.value = null
            scope.launch {
                saveTaxFederalFromSecondButton(
                    container,
                    filingId,
                    formDelegate,
                    messageDelegate,
                    refreshingDelegate,
                    errorDelegate,
                    computedDelegate,
                    savingDelegate,
                )
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !savingDelegate.value,
    ) {
        // Reads saving, so the label shows "Saving…" as soon as onClick sets it and returns to
        // "Save" when the save's finally clears it.
        Text(if (savingDelegate.value) "Saving…" else "Save")
    }
}

/**
 * Tax return worksheet for one jurisdiction of a filing.
 */
@Composable
fun TaxReturnScreen(
    container: AppContainer,
    filingId: Int,
    jurisdictionCode: String,
    onBack: (() -> Unit)? = null,
) {
    // Upper-cased so that "ny" and "NY" give the same effect key and the same title, "NY
    // worksheet".
    val code = jurisdictionCode.uppercase()
    // remember has no keys here, so these values persist across a change of filingId or code until
    // the reload below replaces them.
    val form = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val computed = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val error = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Runs on first composition and again whenever filingId or the normalized code changes,
    // cancelling the previous run first.
    LaunchedEffect(filingId, code) {
        taxReturnLoad(code, container, filingId, refreshing, error, form, computed)
    }

    return ScreenWithOptionalBack("$code worksheet", onBack) {
        TaxReturnContent(scope, code, container, filingId, refreshing, error, form, computed, message, saving)
    }
}

/**
 * Tax return worksheet for one jurisdiction of a filing.
 */
@Composable
private fun TaxReturnScreenSelfLoading(
    container: AppContainer,
    filingId: Int,
    jurisdictionCode: String,
    onBack: (() -> Unit)? = null,
) {
    val code = jurisdictionCode.uppercase()
    // Delegated with by, so the local load function and the click handler read and assign these as
    // plain variables.
    var form by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var computed by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var error by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Sets refreshing and clears the old error before the request. It clears refreshing in
    // finally, so the progress bar is removed after a failure too.
    suspend fun load() {
        refreshing = true
        error = null
        try {
            // On failure, form and computed keep their earlier values and only error changes.
            val parsed = container.api.taxReturn(filingId, code)
            form = parsed.form
            computed = parsed.computed
        } catch (exc: Exception) {
            error = exc.message
        } finally {
            refreshing = false
        }
    }

    LaunchedEffect(filingId, code) {
        load()
    }

    return ScreenWithOptionalBack("$code worksheet", onBack) {
        LazyColumn {
            item {
                // Progress takes precedence over an error. While load runs, error has already been
                // cleared anyway.
                if (refreshing) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                } else if (error != null) {
                    // The !! holds because error was checked just above in the same pass.
                    Text(error!!, color = MaterialTheme.colorScheme.error)
                }
            }
            item {
                Text(
                    "Worksheet",
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            item {
                Button(
                    onClick = {
                        saving = true
                        message = null
                        scope.launch {
                            // Converted from the form as it is at click time, in the same Boolean,
                            // then Double, then string order as the helpers above.
                            val payload = form.mapValues { (_, v) -> v.lowercase().toBooleanStrictOrNull() ?: v.toDoubleOrNull() ?: v }
                            try {
                                // The code is upper-case, so only "FEDERAL" reaches the federal
                                // endpoint. Any other code, for example "CA", goes to
                                // saveTaxReturn with that code.
                                if (code == "FEDERAL") container.api.saveTaxFederal(filingId, payload)
                                else container.api.saveTaxReturn(filingId, code, payload)
                                message = "Saved."
                            } catch (e: Exception) {
                                error = e.message
                            } finally {
                                // Cleared in finally so the button is enabled again after success
                                // or failure.
                                saving = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving,
                ) {
                    Text("Save")
                }
            }
        }
    }
}
