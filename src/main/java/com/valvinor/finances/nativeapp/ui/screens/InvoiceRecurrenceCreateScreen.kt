/*
 * Builds the invoice-recurrence list items and the screen for creating a new recurrence. The list
 * extension always adds an error line and a create button first. It shows an empty-state card only
 * when there are no rows, no error and no refresh in progress, then one row per recurrence keyed
 * by its id. The create screen keeps every form field in remembered state and loads templates and
 * customers once. It then hands all of that state to invoiceRecurrenceCreateContent inside
 * ScreenWithOptionalBack.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.CustomerInfo
import com.valvinor.finances.nativeapp.data.InvoiceTemplateInfo
import com.valvinor.finances.nativeapp.data.RecurrenceInfo
import com.valvinor.finances.nativeapp.ui.components.EmptyState
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope

/**
 * Not composable itself: it only adds items to the caller's lazy list, so the caller owns all the
 * passed states and the list's order.
 */
fun LazyListScope.InvoiceRecurrenceListContent(
    error: MutableState<String?>,
    onCreate: () -> Unit,
    items: MutableState<List<RecurrenceInfo>>,
    refreshing: MutableState<Boolean>,
    scope: CoroutineScope,
    container: AppContainer,
) {
    item {
        InvoiceRecurrenceErrorItem(error = error.value)
    }
    item {
        InvoiceRecurrenceCreateItem(onCreate = onCreate)
    }
    // All three conditions must hold, so an empty list during a refresh or after a failed load
    // shows no empty-state card.
    if (items.value.isEmpty() && error.value == null && !refreshing.value) {
        item {
            EmptyState(
                title = invoiceRecurrenceEmptyTitle(),
                message = invoiceRecurrenceEmptyMessage(),
            )
        }
    }
    // Recurrence ids must be unique within the list, because lazy lists reject duplicate keys.
    items(
        items.value,
        key = ::invoiceRecurrenceItemKey,
    ) { recurrence ->
        InvoiceRecurrenceItem(
            recurrence = recurrence,
            scope = scope,
            container = container,
            refreshing = refreshing,
            error = error,
            items = items,
        )
    }
}

@Composable
private fun LazyItemScope.InvoiceRecurrenceErrorItem(error: String?) {
    ErrorText(error)
}

@Composable
private fun LazyItemScope.InvoiceRecurrenceCreateItem(onCreate: () -> Unit) {
    TextButton(onClick = onCreate, modifier = Modifier.fillMaxWidth()) {
        Text("Create recurrence")
    }
}

private fun invoiceRecurrenceItemKey(recurrence: RecurrenceInfo): Any = recurrence.id

private fun invoiceRecurrenceEmptyTitle(): String = "No recurring invoices"

private fun invoiceRecurrenceEmptyMessage(): String = "Create one to invoice a customer from a template on a schedule."

@Composable
fun InvoiceRecurrenceCreateScreen(container: AppContainer, onDone: () -> Unit, onBack: (() -> Unit)? = null) {
    val templates = remember { mutableStateOf(emptyList<InvoiceTemplateInfo>()) }
    val customers = remember { mutableStateOf(emptyList<CustomerInfo>()) }
    // Null means no template is chosen yet; the same holds for selectedVendorId, which is paired
    // with the customers list.
    val selectedTemplateId = remember { mutableStateOf<Int?>(null) }
    val selectedVendorId = remember { mutableStateOf<Int?>(null) }
    val frequency = remember { mutableStateOf("monthly") }
    // Defaults to today's date as yyyy-MM-dd
    val nextRunDate = remember {
        // Calendar months count from zero, so March reads 2 and the +1 turns it into 03; %02d also
        // pads day 5 to 05.
        mutableStateOf(
            String.format(
                "%04d-%02d-%02d",
                Calendar.getInstance().get(Calendar.YEAR),
                Calendar.getInstance().get(Calendar.MONTH) + 1,
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH),
            )
        )
    }
    // These two flags track whether the template and vendor dropdowns are expanded.
    val templateMenu = remember { mutableStateOf(false) }
    val vendorMenu = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // The coroutine scope is tied to this composition, so work launched from the form content ends
    // when the screen leaves.
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so it loads only once per entry into composition. If customers() throws after
    // templates loaded, the templates stay set and the error is shown.
    LaunchedEffect(Unit) {
        try {
            templates.value = container.api.invoiceTemplatesDetailed()
            customers.value = container.api.customers()
        } catch (e: Exception) {
            error.value = e.message
        }
    }
    ScreenWithOptionalBack("New recurrence", onBack) {
        invoiceRecurrenceCreateContent(
            scope,
            container,
            onDone,
            error,
            templateMenu,
            templates,
            selectedTemplateId,
            vendorMenu,
            customers,
            selectedVendorId,
            frequency,
            nextRunDate,
            saving
        )
    }
}
