package com.valvinor.finances.nativeapp.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The backup screen's content: an error line, an optional message, a static item and the
// export button.
@Composable
private fun BackupScreenContent(
    scope: CoroutineScope,
    container: AppContainer,
    context: Context,
    error: MutableState<String>,
    message: MutableState<String?>,
    exporting: MutableState<Boolean>,
) {
    RefreshList(false, {}) {
        item { ErrorText(readBackupError(error)) }
        // The message row is added only when a message exists, so no empty Text appears.
        if (readBackupMessage(message) != null) item { Text(readBackupMessage(message)!!) }
        item { Spacer(Modifier) }
        item {
            // The flag is set before the coroutine launches, so the button disables before a
            // second tap can start another export. Only exportBackup, which receives the same
            // state, can clear it here.
            Button(
                onClick = {
                    setBackupExporting(exporting, true)
                    scope.launch { exportBackup(container, context, message, error, exporting) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isBackupExporting(exporting),
            ) {
                // The label reads the same flag as enabled, so it shows the progress text exactly
                // while the button is disabled.
                Text(if (isBackupExporting(exporting)) "Exporting\u2026" else "Export & share")
            }
        }
    }
}
