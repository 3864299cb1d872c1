/*
 * Builds the lazy-list rows for editing one entity member from MutableState holders that the
 * caller owns and also reads. Each section's access level is kept in a map from section key to
 * "none", "view" or "edit". That map, together with the admin flag, is handed to the save row.
 * Everything after the error row depends on a member being loaded, and section rows also need a
 * snapshot.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.EntityMemberInfo
import com.valvinor.finances.nativeapp.data.EntityMembersSnapshot
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.MetricRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Lazy list body of the member edit screen: the error line, the member summary, the admin
// toggle, one row per section with its access level, and the save and remove rows.
internal fun androidx.compose.foundation.lazy.LazyListScope.memberEditListContent(
    errorState: MutableState<String?>,
    memberState: MutableState<EntityMemberInfo?>,
    isAdminState: MutableState<Boolean>,
    snapshotState: MutableState<EntityMembersSnapshot?>,
    sectionLevelsState: MutableState<Map<String, String>>,
    scope: kotlinx.coroutines.CoroutineScope,
    container: AppContainer,
    userId: Int,
    onDone: () -> Unit,
    savingState: MutableState<Boolean>,
    confirmRemoveState: MutableState<Boolean>
) {
    // Added before the member check, so an error still has a row when memberState is null.
    item { ErrorText(errorState.value) }

    memberState.value?.let { member ->
        item { MetricRow(member.displayName.ifBlank { member.email }, member.email) }

        // Toggling only writes isAdminState, which the save row receives.
        item { Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = isAdminState.value, onCheckedChange = { isAdminState.value = it })
            Text("Entity admin")
        } }

        item { HorizontalDivider() }

        val snapshot = snapshotState.value
        // Rows follow sectionKeys order, and a key with no entry in sectionLabels shows the raw
        // key as its label.
        snapshot?.sectionKeys?.forEach { key ->
            val label = snapshotState.value?.sectionLabels?.get(key) ?: key
            // A key absent from the map counts as "none", so that button is highlighted.
            val current = sectionLevelsState.value[key] ?: "none"
            item {
                Row(modifier = Modifier.fillMaxWidth()) {
                    Text(label, modifier = Modifier.weight(1f))
                    // Adding the pair replaces any earlier level for this key, and assigning a new
                    // map updates the state.
                    listOf("none", "view", "edit").forEach { option ->
                        TextButton(onClick = {
                            sectionLevelsState.value = sectionLevelsState.value + (key to option)
                        }) {
                            // "view" displays as "View", and only the option equal to current gets
                            // the primary colour.
                            Text(option.replaceFirstChar { it.uppercase() }, color = if (current == option) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface)
                        }
                    }
                }
            }
        }

        // Save comes before remove, and both share errorState.
        item { EntityMemberSaveItem(scope, container, userId, onDone, savingState, isAdminState, sectionLevelsState, errorState) }

        item { EntityMemberRemoveItem(scope, container, userId, onDone, confirmRemoveState, errorState) }
    }
}
