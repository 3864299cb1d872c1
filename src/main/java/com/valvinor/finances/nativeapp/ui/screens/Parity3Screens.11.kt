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

//region W2 FORM EDIT

private suspend fun deleteW2Form(container: AppContainer, formId: Int?, onDone: () -> Unit, error: MutableState<String?>) {
    // Clear any earlier failure first, so a retry that succeeds leaves no stale message.
    error.value = null
    container.repository.deleteW2Form(formId)
        .onSuccess { onDone() }
        .onFailure { error.value = it.message }
}

// First tap arms the delete, the second tap runs it.
@Composable
fun LazyItemScope.w2FormEditDeleteItem(
    scope: CoroutineScope,
    container: AppContainer,
    formId: Int?,
    onDone: () -> Unit,
    confirmDelete: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    TextButton(
        onClick = remember(scope, container, formId, onDone) {
            {
                if (w2FormEditConfirmDelete(confirmDelete)) {
                    // The delete runs on the given scope, so the click handler returns at once.
                    scope.launch { deleteW2Form(container, formId, onDone, error) }
                } else {
                    setW2FormEditConfirmDelete(confirmDelete, true)
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The label follows the armed state, so the second tap is visibly a confirmation.
        Text(if (w2FormEditConfirmDelete(confirmDelete)) "Confirm delete" else "Delete W-2")
    }
}

//endregion
//region BILL TEMPLATES

@Composable
fun BillTemplatesScreenFull(
    container: AppContainer,
    onCreate: () -> Unit = {},
    onEdit: (Int) -> Unit = {},
    onBack: (() -> Unit)? = null,
) {
    val items = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(emptyList<TemplateInfo>()) }
    val error = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    val message = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    val refreshing = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    val showGenerate = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // The generate range starts at the current year and month in the device's default time zone,
    // held as text for editing.
    val fromYear = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR).toString()) }
    // Calendar.MONTH is zero-based, so adding 1 gives 1–12; a March date yields 2, stored as "3".
    val fromMonth = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf((java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) + 1).toString()) }
    val toYear = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    val toMonth = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    val generating = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // The Unit key runs the load once when the screen enters composition, not on every
    // recomposition.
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

private fun billTemplatesItems(items: androidx.compose.runtime.MutableState<List<TemplateInfo>>): List<TemplateInfo> = items.value

private fun setBillTemplatesItems(items: androidx.compose.runtime.MutableState<List<TemplateInfo>>, value: List<TemplateInfo>) {
    items.value = value
}

private fun billTemplatesError(error: androidx.compose.runtime.MutableState<String?>): String? = error.value

//endregion
