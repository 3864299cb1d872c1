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
    // The label is highlighted only when level equals lv exactly. Any other value renders it in
    // the default color.
    Text(lv, color = if (level == lv) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface)
}

@Composable
private fun LazyItemScope.EntityMemberSaveItem(
    scope: CoroutineScope,
    container: AppContainer,
    userId: Int,
    onDone: () -> Unit,
    saving: MutableState<Boolean>,
    isAdmin: MutableState<Boolean>,
    sectionLevels: MutableState<Map<String, String>>,
    error: MutableState<String?>,
) {
    // saving is set to true before the coroutine starts, so the button is disabled on the next
    // recomposition and a further tap cannot launch a second save. saveEntityMember also receives
    // saving and error.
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
private fun LazyItemScope.EntityMemberRemoveItem(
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
                // Only arms the confirmation. The removal itself runs on a later tap.
                confirmRemove.value = true
            }
        },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(if (confirmRemove.value) "Confirm remove" else "Remove member")
    }
}
