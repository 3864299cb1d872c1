/*
 * Builds the lazy-list items for the bill template screen's generate section, and all of their
 * state belongs to the caller and is passed in as MutableState. The four range fields write
 * whatever text is typed straight into those states. The Generate button reads the same states to
 * decide whether it is enabled, then hands them to generateBillsAction, which runs in the caller's
 * coroutine scope and writes its outcome back into the message, error and generating states.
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
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.TemplateInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Item and field builders of the bill template screen's generate section,
// plus the key lookup for its template list.

@Composable
internal fun LazyItemScope.BillTemplatesCreateItem(onCreate: () -> Unit) {
    TextButton(onClick = onCreate, modifier = Modifier.fillMaxWidth()) {
        Text("New template")
    }
}

/**
 * Each tap inverts showGenerate, and because the label reads that same state, the text switches on
 * the next recomposition.
 */
@Composable
internal fun LazyItemScope.BillTemplatesGenerateToggleItem(showGenerate: MutableState<Boolean>) {
    TextButton(
        onClick = { showGenerate.value = !showGenerate.value },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(if (showGenerate.value) "Hide generate bills" else "Generate bills from templates")
    }
}

/**
 * These field items do no parsing, so text such as "abc" is stored as typed, and only the Generate
 * button's enabled check rejects it.
 */
@Composable
internal fun LazyItemScope.BillTemplatesFromYearItem(fromYear: MutableState<String>) {
    OutlinedTextField(
        value = fromYear.value,
        onValueChange = { fromYear.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("From year") },
    )
}

@Composable
internal fun LazyItemScope.BillTemplatesFromMonthItem(fromMonth: MutableState<String>) {
    OutlinedTextField(
        value = fromMonth.value,
        onValueChange = { fromMonth.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("From month") },
    )
}

@Composable
internal fun LazyItemScope.BillTemplatesToYearItem(toYear: MutableState<String>) {
    OutlinedTextField(
        value = toYear.value,
        onValueChange = { toYear.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("To year") },
    )
}

@Composable
internal fun LazyItemScope.BillTemplatesToMonthItem(toMonth: MutableState<String>) {
    OutlinedTextField(
        value = toMonth.value,
        onValueChange = { toMonth.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("To month") },
    )
}

@Composable
internal fun LazyItemScope.BillTemplatesGenerateItem(
    scope: CoroutineScope,
    container: AppContainer,
    generating: MutableState<Boolean>,
    fromYear: MutableState<String>,
    fromMonth: MutableState<String>,
    toYear: MutableState<String>,
    toMonth: MutableState<String>,
    message: MutableState<String?>,
    error: MutableState<String?>,
) {
    // Only the start of the range is required; the end may stay blank.
    val enabled = !generating.value &&
        fromYear.value.toIntOrNull() != null &&
        fromMonth.value.toIntOrNull() != null
    // For example, fromYear "abc" makes toIntOrNull return null, which disables the button; a
    // month of "13" still parses, so no range check happens here.
    Button(
        onClick = {
            generating.value = true
            error.value = null
            message.value = null
            // generateBillsAction clears generating on every path.
            scope.launch { generateBillsAction(container, fromYear, fromMonth, toYear, toMonth, message, error, generating) }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
    ) {
        Text(if (generating.value) "Generating\u2026" else "Generate")
    }
}

/**
 * Keying by id keeps each row's identity when the list reorders, so ids must be distinct because
 * lazy lists require unique keys.
 */
internal fun billTemplateKey(template: TemplateInfo): Any = template.id
