/*
 * Shows the recurring bill templates as a pull-to-refresh list and loads them from the container's
 * API. The caller owns every piece of screen state as a MutableState. Reads go through small
 * getter helpers during composition, and writes go through setters, so each change recomposes the
 * list. Refresh runs its load on the given coroutine scope. A toggle reveals a year and month
 * range form above the template buttons. billTemplatesLoad brackets one API call with the
 * refreshing flag and records either the list or the exception message.
 */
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
import com.valvinor.finances.nativeapp.data.TemplateInfo
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import com.valvinor.finances.nativeapp.ui.components.EmptyState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All state arrives as caller-held MutableState rather than remember inside, so values persist
 * however often this recomposes; onEdit gets the tapped template's id.
 */
@Composable
internal fun billTemplatesContent(
    scope: CoroutineScope,
    container: AppContainer,
    onCreate: () -> Unit,
    onEdit: (Int) -> Unit,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    items: MutableState<List<TemplateInfo>>,
    message: MutableState<String?>,
    showGenerate: MutableState<Boolean>,
    fromYear: MutableState<String>,
    fromMonth: MutableState<String>,
    toYear: MutableState<String>,
    toMonth: MutableState<String>,
    generating: MutableState<Boolean>,
) {
        // onRefresh launches loadBillTemplatesAction on the caller's scope, so the suspend work
        // runs outside composition and only the passed-in states change.
        RefreshList(refreshing = billTemplatesRefreshing(refreshing), onRefresh = { scope.launch { loadBillTemplatesAction(container, refreshing, error, items) } }, content = {
            item { ErrorText(billTemplatesError(error)) }
            if (billTemplatesMessage(message) != null) { item { Text(message.value!!) } }
            item {
                // The label is capped at two lines with an ellipsis so a narrow screen cannot grow
                // the button further.
                Button(onCreate, modifier = Modifier.fillMaxWidth(), content = { Text("Add recurring bill", maxLines = 2, overflow = TextOverflow.Ellipsis) })
            }
            item { OutlinedButton(onClick = { setBillTemplatesShowGenerate(showGenerate, !billTemplatesShowGenerate(showGenerate)) }, content = { Text(if (billTemplatesShowGenerate(showGenerate)) "Hide" else "Generate bill history") }) }
            if (billTemplatesShowGenerate(showGenerate)) {
                // Everything from here to the generate item exists only while showGenerate is
                // true; hiding the form keeps the typed values because they live in the holders.
                item { Text("Generate bills", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary) }
                // The number keyboard only suggests digits; nothing here parses or checks the
                // text, so empty or non-numeric input reaches the holders unchanged.
                item { OutlinedTextField(value = billTemplatesFromYear(fromYear), onValueChange = { setBillTemplatesFromYear(fromYear, it) }, label = { Text("From year") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, modifier = Modifier.fillMaxWidth()) }
                // The label says 1-12, but this field stores whatever is typed, for example "13".
                item { OutlinedTextField(value = billTemplatesFromMonth(fromMonth), onValueChange = { setBillTemplatesFromMonth(fromMonth, it) }, label = { Text("From month (1-12)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, modifier = Modifier.fillMaxWidth()) }
                item { OutlinedTextField(value = billTemplatesToYear(toYear), onValueChange = { setBillTemplatesToYear(toYear, it) }, label = { Text("To year") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, modifier = Modifier.fillMaxWidth()) }
                item { OutlinedTextField(value = billTemplatesToMonth(toMonth), onValueChange = { setBillTemplatesToMonth(toMonth, it) }, label = { Text("To month (1-12)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, modifier = Modifier.fillMaxWidth()) }
                // The item receives the same holders rather than their current values, so it sees
                // what the four fields hold at the time it runs.
                item { BillTemplatesGenerateItem(scope, container, generating, fromYear, fromMonth, toYear, toMonth, message, error) }
            }
            if (billTemplatesItems(items).isEmpty() && billTemplatesError(error) == null && !billTemplatesRefreshing(refreshing)) { item { EmptyState("No recurring templates", "Add your first recurring entry.") } }
            items(billTemplatesItems(items), key = { it.id }) { template ->
                OutlinedButton(onClick = { onEdit(template.id) }, modifier = Modifier.fillMaxWidth(), content = { Text(template.name) })
            }
        })
}

fun setBillTemplatesError(error: MutableState<String?>, s: String?) { error.value = s; }

/**
 * Reading during composition subscribes the list to message, and a non-null value adds the message
 * row.
 */
private fun billTemplatesMessage(message: MutableState<String?>) = message.value

fun setBillTemplatesMessage(message: MutableState<String?>, s: String?) { message.value = s; }

/**
 * Also gates the empty state, so it stays hidden while a load is in progress.
 */
private fun billTemplatesRefreshing(refreshing: MutableState<Boolean>) = refreshing.value

private fun setBillTemplatesRefreshing(refreshing: MutableState<Boolean>, b: Boolean) { refreshing.value = b; }

/**
 * Checked twice per composition: once for the button label and once to decide whether the form
 * rows exist.
 */
private fun billTemplatesShowGenerate(showGenerate: MutableState<Boolean>) = showGenerate.value

private fun setBillTemplatesShowGenerate(showGenerate: MutableState<Boolean>, b: Boolean) { showGenerate.value = b; }

fun billTemplatesFromYear(fromYear: MutableState<String>) = fromYear.value

/**
 * The setters are private, so these fields change only through their onValueChange callbacks.
 */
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
 * A fresh load clears the old error before calling the API, then stores either the result or the
 * failure.
 */
suspend fun billTemplatesLoad(container: AppContainer, refreshing: MutableState<Boolean>, error: MutableState<String?>, items: MutableState<List<TemplateInfo>>) {
    // Set before the call so the indicator shows and the empty state stays hidden until the
    // request ends.
    setBillTemplatesRefreshing(refreshing, true)
    // Clears any earlier failure so a stale error is not shown next to new results.
    setBillTemplatesError(error, null)
    // finally resets refreshing on success and failure alike. If the exception has no message,
    // error stays null and the screen looks as if no error occurred.
    try { setBillTemplatesItems(items, container.api.billTemplates()) } catch (e: Exception) { setBillTemplatesError(error, e.message) } finally { setBillTemplatesRefreshing(refreshing, false) }
}
