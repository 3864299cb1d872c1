/*
 * Shows a screen that imports a transaction file into a chosen account. On first composition the
 * accounts are fetched and the first one is preselected. Picking a file reads its display name and
 * bytes through the content resolver and sends them to the import API on the remembered coroutine
 * scope. The raw state holders are passed to ImportScreenContent, so this function and the content
 * read and write the same error, message, upload and selection state.
 */
package com.valvinor.finances.nativeapp.ui.screens

import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.valvinor.finances.nativeapp.data.AccountInfo
import com.valvinor.finances.nativeapp.data.AppContainer
import kotlinx.coroutines.launch

// Import screen: remembered state, the file picker, the account loading effect and the
// screen content. The content (ImportScreenContent) is declared with the other screen members.
@Composable
fun ImportScreen(container: AppContainer, onBack: (() -> Unit)? = null) {
    // Each state is kept as a holder as well as a delegated var, because the holder itself is what
    // ImportScreenContent receives.
    val accountsState = remember { mutableStateOf<List<AccountInfo>>(emptyList()) }
    var accounts by accountsState
    val selectedAccountIdState = remember { mutableStateOf<Int?>(null) }
    var selectedAccountId by selectedAccountIdState
    val accountMenuState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    val uploadingState = remember { mutableStateOf(false) }
    var uploading by uploadingState
    val syncingState = remember { mutableStateOf(false) }
    val syncResultState = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        val accountId = selectedAccountId
        // The account is checked before the uri, so this error is set even when the picker was
        // cancelled.
        if (accountId == null) {
            error = "Select an account first"
            return@rememberLauncherForActivityResult
        }
        if (uri == null) return@rememberLauncherForActivityResult
        // Set before launching and cleared in finally, so the flag drops on both success and
        // failure.
        uploading = true
        scope.launch {
            try {
                // The name falls back from DISPLAY_NAME to the uri's last path segment, then to
                // "import.bin".
                val sourceName = context.contentResolver
                    .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor ->
                        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        // getColumnIndex returns -1 when the column is absent, which gives null
                        // and moves on to the next fallback.
                        if (cursor.moveToFirst() && index >= 0) cursor.getString(index) else null
                    }
                    ?: uri.lastPathSegment
                    ?: "import.bin"
                // kotlin.error throws IllegalStateException, which the catch below turns into the
                // shown error.
                val content = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: kotlin.error("Could not read selected file.")
                val response = container.api.importTransactions(
                    accountId = accountId,
                    source = "Android import",
                    sourceName = sourceName,
                    content = content,
                )
                // For example, with importedRows null and imported 12, this shows "Imported 12
                // rows from data.csv.".
                message = "Imported ${response.importedRows ?: response.imported ?: 0} rows from $sourceName."
            } catch (e: Exception) {
                // A null exception message sets error to null.
                error = e.message
            } finally {
                uploading = false
            }
        }
    }

    // The Unit key means this runs once while the screen stays in composition.
    LaunchedEffect(Unit) {
        try {
            accounts = container.api.accounts()
            // With no accounts the selection stays null, so a later pick reports "Select an
            // account first".
            selectedAccountId = accounts.firstOrNull()?.id
        } catch (e: Exception) { error = e.message }
    }

    ScreenWithOptionalBack("Import transactions", onBack) {
        ImportScreenContent(scope, container, picker, errorState, messageState, syncResultState, syncingState, accountMenuState, accountsState, selectedAccountIdState, uploadingState)
    }
}
