/*
 * Compose list items that save or remove an entity member by launching a suspend call to
 * container.api on the caller's coroutine scope. All state lives in MutableState holders owned by
 * the caller. The save button sets saving before it launches, and saveEntityMember clears it once
 * the request ends. The remove button uses confirmRemove as a two-tap guard. Both paths write
 * failures into error and call onDone only on success.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun RowScope.EntityMemberLevelLabel(lv: String, level: String) {
    // Uses the primary color only when this label equals the current level, for example lv "edit"
    // with level "edit"; any other label uses onSurface.
    Text(lv, color = if (level == lv) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface)
}

@Composable
internal fun LazyItemScope.EntityMemberSaveItem(
    scope: CoroutineScope,
    container: AppContainer,
    userId: Int,
    onDone: () -> Unit,
    saving: MutableState<Boolean>,
    isAdmin: MutableState<Boolean>,
    sectionLevels: MutableState<Map<String, String>>,
    error: MutableState<String?>,
) {
    Button(
        onClick = {
            saving.value = true
            scope.launch { saveEntityMember(container, userId, onDone, isAdmin, sectionLevels, error, saving) }
        },
        enabled = !saving.value,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(if (saving.value) "Saving…" else "Save")
    }
}

@Composable
internal fun LazyItemScope.EntityMemberRemoveItem(
    scope: CoroutineScope,
    container: AppContainer,
    userId: Int,
    onDone: () -> Unit,
    confirmRemove: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // First tap asks for confirmation, second tap removes the member
    TextButton(
        onClick = {
            if (confirmRemove.value) {
                scope.launch { removeEntityMember(container, userId, onDone, error) }
            } else {
                confirmRemove.value = true
            }
        },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(if (confirmRemove.value) "Confirm remove" else "Remove member")
    }
}

// Sends the member's admin flag and section levels; leaves through onDone on success.
private suspend fun saveEntityMember(
    container: AppContainer,
    userId: Int,
    onDone: () -> Unit,
    isAdmin: MutableState<Boolean>,
    sectionLevels: MutableState<Map<String, String>>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // Clears the previous message so that a successful retry leaves no stale error on screen.
    error.value = null
    // Exceptions from the request are caught, so the code always reaches the line that resets
    // saving, whether the call succeeds or fails.
    val result = runCatching {
        container.api.updateEntityMember(
            userId,
            isAdmin = isAdmin.value,
            sectionLevels = sectionLevels.value
        )
    }
    saving.value = false
    // On failure, error gets the exception message, or "Save failed" when it is null, and onDone
    // is skipped so the screen stays open.
    result.fold(onSuccess = { onDone() }, onFailure = { error.value = it.message ?: "Save failed" })
}

// Removes the member from the entity; leaves through onDone on success.
private suspend fun removeEntityMember(container: AppContainer, userId: Int, onDone: () -> Unit, error: MutableState<String?>) {
    // On failure, error gets the exception message, or "Remove failed" when it is null; onDone
    // runs only after a successful removal.
    runCatching { container.api.removeEntityMember(userId) }.fold(
        onSuccess = { onDone() },
        onFailure = { error.value = it.message ?: "Remove failed" }
    )
}
