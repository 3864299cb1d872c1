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

@Composable
internal fun LazyItemScope.BillTemplatesGenerateToggleItem(showGenerate: MutableState<Boolean>) {
    TextButton(
        onClick = { showGenerate.value = !showGenerate.value },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(if (showGenerate.value) "Hide generate bills" else "Generate bills from templates")
    }
}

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
    Button(
        onClick = {
            generating.value = true
            scope.launch {
                runEndpoint(
                    endpoint = "generate bills",
                    errorSetter = { error.value = it },
                ) {
                    // The fields are parsed again when the request runs; a blank or non-numeric
                    // end field is sent as null.
                    val response = container.transactionRepository.generateBillsFromRange(
                        from = PIRange(
                            fromYear = fromYear.value.toIntOrNull(),
                            fromMonth = fromMonth.value.toIntOrNull(),
                            toYear = toYear.value.toIntOrNull(),
                            toMonth = toMonth.value.toIntOrNull(),
                        ),
                    )
                    // Order matters: a failed call wins over a limit notice, and a limited
                    // response never reports counts.
                    message.value = when {
                        !response.ok -> response.error ?: "Could not generate bills."
                        response.limitReached -> response.limitMessage
                            ?: "Bill generation is limited on this license."

                        response.knownMonths.isEmpty() ->
                            "No known months fall between the selected ranges."

                        else -> {
                            // Sum each month's counts so the user sees how
                            // many bills landed and how many were skipped.
                            val created = response.knownMonths.sumOf { it.created }
                            // Example: months with created 3 and 2 and skipped 0 and 1 give
                            // "Generated 5 bills across 2 months; skipped 1."
                            val skipped = response.knownMonths.sumOf { it.skipped }
                            // A single month takes the singular label; zero months is handled by
                            // the empty branch above.
                            val monthLabel = if (response.knownMonths.size == 1) "month" else "months"
                            "Generated $created bills across ${response.knownMonths.size} $monthLabel; skipped $skipped."
                        }
                    }
                }
                // Cleared only after runEndpoint returns, so the button stays disabled and shows
                // "Generating…" for the whole request.
                generating.value = false
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
    ) {
        Text(if (generating.value) "Generating\u2026" else "Generate")
    }
}

/**
 * Lazy list keys must be unique, so two templates sharing an id would break the list.
 */
internal fun billTemplateKey(template: TemplateInfo): Any = template.id
