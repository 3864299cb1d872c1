/*
 * Shows the bill templates screen. BillTemplatesScreen forwards everything to
 * BillTemplatesScreenFull. That function keeps every piece of screen state in remembered
 * MutableState holders: the list, the error, a message, the loading and generating flags, and the
 * from/to period fields. It starts billTemplatesLoad once and passes the same holders to
 * billTemplatesContent inside ScreenWithOptionalBack. The small helpers at the end read or replace
 * the items and error holders.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.TemplateInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.valvinor.finances.nativeapp.data.InvoiceTemplateInfo

//region BILL TEMPLATES

@Composable
fun BillTemplatesScreenFull(
    container: AppContainer,
    onCreate: () -> Unit = {},
    onEdit: (Int) -> Unit = {},
    onBack: (() -> Unit)? = null,
) {
    // The holders themselves are passed on, not their values, so callees can write to them and
    // trigger recomposition of this screen.
    val items = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(emptyList<TemplateInfo>()) }
    val error = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    val message = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    val refreshing = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    val showGenerate = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // Defaults are computed only on first composition. They are kept as strings, presumably for
    // text fields.
    val fromYear = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR).toString()) }
    // Calendar.MONTH is zero-based, so adding 1 gives 1–12; for example, March yields "3".
    val fromMonth = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf((java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) + 1).toString()) }
    // The end of the period starts empty, unlike the start, which defaults to the current month.
    val toYear = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    val toMonth = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    val generating = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // Coroutines launched from this scope are cancelled when the screen leaves composition.
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // The Unit key runs the load once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { billTemplatesLoad(container, refreshing, error, items) }

    ScreenWithOptionalBack(title = "Bill templates", onBack = onBack) {
        billTemplatesContent(
            scope,
            container,
            onCreate,
            onEdit,
            refreshing,
            error,
            items,
            message,
            showGenerate,
            fromYear,
            fromMonth,
            toYear,
            toMonth,
            generating,
        )
    }
}

/**
 * Plain accessor that returns the holder's current list.
 */
internal fun billTemplatesItems(items: androidx.compose.runtime.MutableState<List<TemplateInfo>>): List<TemplateInfo> = items.value

internal fun setBillTemplatesItems(items: androidx.compose.runtime.MutableState<List<TemplateInfo>>, value: List<TemplateInfo>) {
    items.value = value
}

/**
 * Returns null when no error is recorded.
 */
internal fun billTemplatesError(error: androidx.compose.runtime.MutableState<String?>): String? = error.value

//endregion

@Composable
fun BillTemplatesScreen(
    container: AppContainer,
    onCreate: () -> Unit = {},
    onEdit: (Int) -> Unit = {},
    onBack: (() -> Unit)? = null,
) {
    // The public entry point adds no behaviour of its own.
    BillTemplatesScreenFull(container, onCreate, onEdit, onBack)
}
