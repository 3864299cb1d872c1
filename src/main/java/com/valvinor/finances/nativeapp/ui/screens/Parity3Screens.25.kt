package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Checkbox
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
import com.valvinor.finances.nativeapp.ui.components.PrimaryButton
import com.valvinor.finances.nativeapp.ui.components.Separator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Lazy list body of the member edit screen: the error line, the member summary, the admin
// toggle, one row per section with its access level, and the save and remove rows.
private fun androidx.compose.foundation.lazy.LazyListScope.memberEditListContent(
    errorState: MutableState<String>,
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
    item { ErrorText(errorState.value) }

    // While the member is null, only the error line is shown.
    memberState.value?.let { member ->
        item { MetricRow(member.displayName.ifBlank { member.email }, member.email) }

        item { Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = isAdminState.value, onCheckedChange = { isAdminState.value = it })
            Text("Entity admin")
        } }

        item { Separator() }

        val snapshot = snapshotState.value
        // Section rows come only from the snapshot's sectionKeys, so nothing is listed until a
        // snapshot is loaded. A missing label falls back to the raw key.
        snapshot?.sectionKeys?.forEach { key ->
            val label = snapshotState.value?.sectionLabels?.get(key) ?: key
            // A section with no stored level shows as "none".
            val current = sectionLevelsState.value[key] ?: "none"
            item {
                Row(modifier = Modifier.fillMaxWidth()) {
                    Text(label, modifier = Modifier.weight(1f))
                    listOf("none", "view", "edit").forEach { option ->
                        TextButton(onClick = {
                            sectionLevelsState.value = sectionLevelsState.value + (key to option)
                        }) {
                            Text(option.replaceFirstChar { it.uppercase() }, color = if (current == option) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface)
                        }
                    }
                }
            }
        }

        item {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                PrimaryButton("Save", isPending = savingState.value, onClick = {
                    savingState.value = true
                    errorState.value = ""
                    scope.launch {
                        // The whole level map is sent as it stands when the coroutine runs, so
                        // only keys already in it are included.
                        val result = container.repository.updateEntityMember(
                            userId,
                            isAdmin = isAdminState.value,
                            sectionLevels = sectionLevelsState.value
                        )
                        // The pending state is cleared before the result is handled, on both
                        // success and failure.
                        savingState.value = false
                        // A failure with no message shows a fixed fallback text.
                        result.fold(onSuccess = { onDone() }, onFailure = { errorState.value = it.message ?: "Save failed" })
                    }
                })
                TextButton(onClick = { onDone() }) { Text("Cancel") }
            }
        }

        item { Row { TextButton(onClick = {
                scope.launch {
                    // The confirm flag is cleared as soon as the call is launched, not when it
                    // finishes.
                    container.repository.removeEntityMember(userId).fold(
                        onSuccess = { onDone() },
                        onFailure = { errorState.value = it.message ?: "Remove failed" }
                    )
                }
                confirmRemoveState.value = false
            }) { Text("Remove") } } }
    }
}
