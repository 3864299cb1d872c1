/*
 * Renders the backup screen and runs an export that writes the backup JSON to a file and offers it
 * through the share sheet. The caller owns the three state holders that both functions share. A
 * button tap sets exporting to true and launches exportBackup in the given scope. exportBackup
 * then reports its result through message or error and resets exporting when it finishes.
 */
package com.valvinor.finances.nativeapp.ui.screens

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.launch

// The backup screen's content: an error line, an optional message, a static item and the
// export button.
@Composable
internal fun BackupScreenContent(
    scope: CoroutineScope,
    container: AppContainer,
    context: Context,
    error: MutableState<String?>,
    message: MutableState<String?>,
    exporting: MutableState<Boolean>,
) {
    RefreshList(false, {}) {
        item { ErrorText(readBackupError(error)) }
        // The item is added only when a message is set, which is what the non-null assertion
        // relies on.
        if (readBackupMessage(message) != null) item { Text(readBackupMessage(message)!!) }
        item { Spacer(Modifier) }
        item {
            // The flag is set before launching, so the button is disabled on the next
            // recomposition and a quick second tap cannot start a parallel export.
            Button(
                onClick = {
                    setBackupExporting(exporting, true)
                    scope.launch { exportBackup(container, context, message, error, exporting) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isBackupExporting(exporting),
            ) {
                Text(if (isBackupExporting(exporting)) "Exporting\u2026" else "Export & share")
            }
        }
    }
}

private fun readBackupError(error: MutableState<String?>): String? = error.value

private fun readBackupMessage(message: MutableState<String?>): String? = message.value

private fun isBackupExporting(exporting: MutableState<Boolean>): Boolean = exporting.value

private fun setBackupExporting(exporting: MutableState<Boolean>, value: Boolean) {
    exporting.value = value
}

// Fetches the active entity's backup, writes it to the cache's backups folder (shared through
// the FileProvider of res/xml/file_paths.xml) and offers it to other apps. Clears exporting.
private suspend fun exportBackup(
    container: AppContainer,
    context: Context,
    message: MutableState<String?>,
    error: MutableState<String?>,
    exporting: MutableState<Boolean>,
) {
    // Clears the result of any earlier export so it is not shown next to the new one.
    message.value = null
    error.value = null
    try {
        val backup = container.api.backupExport()
        // The file write runs on the IO dispatcher. The name carries only the date, so a second
        // export on the same day overwrites the first file.
        val file = withContext(Dispatchers.IO) {
            File(context.cacheDir, "backups").apply { mkdirs() }
                .resolve("copper-backup-${LocalDate.now()}.json")
                .apply { writeText(backup.json) }
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND)
            .setType("application/json")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The read-permission flag lets the chosen app open the content URI.
        context.startActivity(Intent.createChooser(send, "Share backup"))
        message.value = "Backup exported (${backup.sizeBytes} bytes)"
    } catch (e: Exception) {
        // API, file and FileProvider failures all end up here, with a fallback text when the
        // exception has no message.
        error.value = e.message ?: "Export failed"
    } finally {
        // Runs on both success and failure, so the button always becomes usable again.
        setBackupExporting(exporting, false)
    }
}
