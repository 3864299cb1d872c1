package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.BillHistoryGenerationRequest
import com.valvinor.finances.nativeapp.data.TemplateInfo
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import com.valvinor.finances.nativeapp.ui.components.EmptyState
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * Lists recurring bill templates. Create and edit go through the callbacks, and a collapsible
 * panel asks the server to generate bills for a month range.
 */
@Composable
fun BillTemplatesScreenFull(container: AppContainer, onBack: () -> Unit, onCreate: () -> Unit, onEdit: (TemplateInfo) -> Unit) {
    // All state below uses plain remember, so it is kept across recompositions but not when the
    // activity is recreated.
    val scope = rememberCoroutineScope()
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val items = remember { mutableStateOf(emptyList<TemplateInfo>()) }
    val message = remember { mutableStateOf<String?>(null) }
    val showGenerate = remember { mutableStateOf(false) }
    // The default range is January to December of the current year, using the device's default
    // time zone.
    val fromYear = remember { mutableStateOf(LocalDate.now().year.toString()) }
    val fromMonth = remember { mutableStateOf("1") }
    val toYear = remember { mutableStateOf(LocalDate.now().year.toString()) }
    val toMonth = remember { mutableStateOf("12") }
    val generating = remember { mutableStateOf(false) }
    ResourceScaffold(title = "Recurring Bills", onBack = onBack, content = {
        RefreshList(refreshing = billTemplatesRefreshing(refreshing), onRefresh = { scope.launch { billTemplatesLoad(container, refreshing, error, items) } }, content = {
            item { ErrorText(billTemplatesError(error)) }
            if (billTemplatesMessage(message) != null) { item { Text(message.value!!) } }
            item {
                Button(onCreate, modifier = Modifier.fillMaxWidth(), content = { Text("Add recurring bill", maxLines = 2, overflow = TextOverflow.Ellipsis) })
            }
            item { OutlinedButton(onClick = { setBillTemplatesShowGenerate(showGenerate, !billTemplatesShowGenerate(showGenerate)) }, content = { Text(if (billTemplatesShowGenerate(showGenerate)) "Hide" else "Generate bill history") }) }
            if (billTemplatesShowGenerate(showGenerate)) {
                item { Text("Generate bills", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary) }
                item { OutlinedTextField(value = billTemplatesFromYear(fromYear), onValueChange = { setBillTemplatesFromYear(fromYear, it) }, label = { Text("From year") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, modifier = Modifier.fillMaxWidth()) }
                item { OutlinedTextField(value = billTemplatesFromMonth(fromMonth), onValueChange = { setBillTemplatesFromMonth(fromMonth, it) }, label = { Text("From month (1-12)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, modifier = Modifier.fillMaxWidth()) }
                item { OutlinedTextField(value = billTemplatesToYear(toYear), onValueChange = { setBillTemplatesToYear(toYear, it) }, label = { Text("To year") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, modifier = Modifier.fillMaxWidth()) }
                item { OutlinedTextField(value = billTemplatesToMonth(toMonth), onValueChange = { setBillTemplatesToMonth(toMonth, it) }, label = { Text("To month (1-12)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, modifier = Modifier.fillMaxWidth()) }
                item {
                    // The error and message are cleared first so an earlier result never shows
                    // next to the new one. A blank or non-numeric field falls back to the default
                    // shown in the form: the current year, month 1 or month 12. For example, an
                    // empty "To month" sends 12. The values are not otherwise range-checked here.
                    // The finally block re-enables the button even when the call throws, and
                    // disabling it while generating keeps a second request from starting.
                    Button(onClick = { scope.launch { setBillTemplatesGenerating(generating, true); setBillTemplatesError(error, null); setBillTemplatesMessage(message, null); try { container.api.generateBillHistory(BillHistoryGenerationRequest(fromYear = billTemplatesFromYear(fromYear).toIntOrNull() ?: LocalDate.now().year, fromMonth = billTemplatesFromMonth(fromMonth).toIntOrNull() ?: 1, toYear = billTemplatesToYear(toYear).toIntOrNull() ?: LocalDate.now().year, toMonth = billTemplatesToMonth(toMonth).toIntOrNull() ?: 12)).also { setBillTemplatesMessage(message, it.message) } } catch (e: Exception) { setBillTemplatesError(error, e.message) } finally { setBillTemplatesGenerating(generating, false) } } }, enabled = !billTemplatesGenerating(generating), modifier = Modifier.fillMaxWidth(), content = { Text(if (billTemplatesGenerating(generating)) "Generating…" else "Generate") })
                }
            }
            if (billTemplatesItems(items).isEmpty() && billTemplatesError(error) == null && !billTemplatesRefreshing(refreshing)) { item { EmptyState("No recurring templates", "Add your first recurring entry.") } }
            items(billTemplatesItems(items), key = { it.id }) { template ->
                OutlinedButton(onClick = { onEdit(template) }, modifier = Modifier.fillMaxWidth(), content = { Text(template.name) })
            }
        })
    })
}

/**
 * These helpers only read or write .value. A write makes Compose recompose every reader of that
 * state.
 */
fun setBillTemplatesError(error: MutableState<String?>, s: String?) { error.value = s; }

private fun billTemplatesMessage(message: MutableState<String?>) = message.value

fun setBillTemplatesMessage(message: MutableState<String?>, s: String?) { message.value = s; }

private fun billTemplatesRefreshing(refreshing: MutableState<Boolean>) = refreshing.value

private fun setBillTemplatesRefreshing(refreshing: MutableState<Boolean>, b: Boolean) { refreshing.value = b; }

private fun billTemplatesShowGenerate(showGenerate: MutableState<Boolean>) = showGenerate.value

private fun setBillTemplatesShowGenerate(showGenerate: MutableState<Boolean>, b: Boolean) { showGenerate.value = b; }

fun billTemplatesFromYear(fromYear: MutableState<String>) = fromYear.value

private fun setBillTemplatesFromYear(fromYear: MutableState<String>, s: String) { fromYear.value = s; }

fun billTemplatesFromMonth(fromMonth: MutableState<String>) = fromMonth.value

private fun setBillTemplatesFromMonth(fromMonth: MutableState<String>, s: String) { fromMonth.value = s; }

fun billTemplatesToYear(toYear: MutableState<String>) = toYear.value

private fun setBillTemplatesToYear(toYear: MutableState<String>, s: String) { toYear.value = s; }

fun billTemplatesToMonth(toMonth: MutableState<String>) = toMonth.value

private fun setBillTemplatesToMonth(toMonth: MutableState<String>, s: String) { toMonth.value = s; }

private fun billTemplatesGenerating(generating: MutableState<Boolean>) = generating.value

fun setBillTemplatesGenerating(generating: MutableState<Boolean>, b: Boolean) { generating.value = b; }

/**
 * Shows the refresh indicator and clears any earlier error before fetching. Callers run it from a
 * coroutine because the API call suspends.
 */
suspend fun billTemplatesLoad(container: AppContainer, refreshing: MutableState<Boolean>, error: MutableState<String?>, items: MutableState<List<TemplateInfo>>) {
    setBillTemplatesRefreshing(refreshing, true)
    setBillTemplatesError(error, null)
    // On failure the items state is not touched, so the last loaded templates stay listed under
    // the error. The empty-state hint appears only when there is no error. The finally block
    // always clears the refreshing flag.
    try { setBillTemplatesItems(items, container.api.billTemplates()) } catch (e: Exception) { setBillTemplatesError(error, e.message) } finally { setBillTemplatesRefreshing(refreshing, false) }
}
