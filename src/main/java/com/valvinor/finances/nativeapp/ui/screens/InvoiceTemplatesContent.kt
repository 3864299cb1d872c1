/*
 * Fetches invoice templates through the container's API into three caller-owned state holders and
 * shows them in a pull-to-refresh list. The loader raises the refreshing flag, clears the error,
 * then either replaces the items or stores the exception message, and lowers the flag in finally.
 * The composable reads the same holders, so a refresh launched from the list recomposes it when
 * the states change.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.InvoiceTemplateInfo
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun invoiceTemplatesScreenLoad(
    container: AppContainer,
    refreshingDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
    itemsDelegate: MutableState<List<InvoiceTemplateInfo>>,
) {
    refreshingDelegate.value = true
    // Clearing first means a retry hides the old error while it runs.
    errorDelegate.value = null
    try {
        itemsDelegate.value = container.api.invoiceTemplatesDetailed()
    } catch (e: Exception) {
        // Existing items are kept on failure; a null message leaves the error unset.
        errorDelegate.value = e.message
    } finally {
        refreshingDelegate.value = false
    }
}

// Pull-to-refresh list with the error line, a create button, an empty hint and one row per template.
@Composable
internal fun InvoiceTemplatesContent(
    scope: CoroutineScope,
    container: AppContainer,
    onCreate: () -> Unit,
    onEdit: (Int) -> Unit,
    refreshingDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
    itemsDelegate: MutableState<List<InvoiceTemplateInfo>>,
) {
    RefreshList(
        refreshingDelegate.value,
        {
            // The load runs on the caller's scope, so it is cancelled with that scope.
            scope.launch {
                invoiceTemplatesScreenLoad(container, refreshingDelegate, errorDelegate, itemsDelegate)
            }
        },
    ) {
        item { ErrorText(errorDelegate.value) }
        item {
            TextButton(onClick = onCreate, modifier = Modifier.fillMaxWidth()) {
                Text("New template")
            }
        }
        // During the first load or after an error, the hint stays hidden.
        if (itemsDelegate.value.isEmpty() && errorDelegate.value == null && !refreshingDelegate.value) {
            item { Text("No invoice templates yet") }
        }
        // Keying by id keeps row identity across refreshes; ids must be unique.
        items(itemsDelegate.value, key = { it.id }) { template ->
            InvoiceTemplateCard(template, EditInvoiceTemplateAction(onEdit, template))
        }
    }
}
