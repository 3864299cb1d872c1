/*
 * Compose list items for a tax return form, built to sit inside a lazy list. They share
 * MutableState holders passed in by the caller: the form map, the status message and the saving
 * flag. Both buttons set the flag to true, clear the message and then launch the supplied suspend
 * action in the given scope. Both stay disabled until something sets the flag back to false.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.ui.components.TwoLineRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// List items of the tax return form: status message, editable fields,
// computed values and the compute and save buttons.

@Composable
private fun LazyItemScope.TaxReturnMessageItem(message: MutableState<String?>) {
    // The item must only be shown while the message is non-null, because the double-bang throws on
    // null.
    Text(message.value!!)
}

@Composable
private fun LazyItemScope.TaxReturnFieldItem(key: String, form: MutableState<Map<String, String>>) {
    OutlinedTextField(
        value = form.value[key] ?: "",
        onValueChange = remember(key) { { form.value = form.value + (key to it) } },
        modifier = Modifier.fillMaxWidth(),
        // Field keys use underscores between words.
        label = { Text(key.replace('_', ' ')) },
    )
}

@Composable
private fun LazyItemScope.TaxReturnComputedItem(k: String, v: String) {
    TwoLineRow(k, v, "")
}

@Composable
internal fun LazyItemScope.TaxReturnComputeButton(
    scope: CoroutineScope,
    container: AppContainer,
    filingId: Int,
    code: String,
    saving: MutableState<Boolean>,
    message: MutableState<String?>,
    compute: suspend CoroutineScope.(AppContainer, Int, String) -> Unit,
) {
    Button(
        onClick = remember(scope, container, filingId, code) {
            {
                // The flag is set before launching, so the button disables at once and a second
                // tap cannot start a duplicate run.
                saving.value = true
                message.value = null
                scope.launch { compute(container, filingId, code) }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !saving.value,
    ) {
        Text("Compute")
    }
}

@Composable
private fun LazyItemScope.TaxReturnSaveButton(
    scope: CoroutineScope,
    code: String,
    container: AppContainer,
    filingId: Int,
    saving: MutableState<Boolean>,
    message: MutableState<String?>,
    save: suspend CoroutineScope.(String, AppContainer, Int) -> Unit,
) {
    Button(
        onClick = remember(scope, code, container, filingId) {
            {
                saving.value = true
                message.value = null
                scope.launch { save(code, container, filingId) }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !saving.value,
    ) {
        // The label follows the shared flag, so it reads Saving… while a compute run is also
        // active.
        Text(if (saving.value) "Saving\u2026" else "Save")
    }
}
