/*
 * Renders the import screen as one scrolling list: an error line, an optional status message, a
 * bank-sync button, an account chooser and two file-import buttons. All state lives in
 * MutableState holders that the caller passes in. Clicks write to those holders and launch work on
 * the caller's coroutine scope, and recomposition then shows the new values. The sync path and the
 * statement-upload path each pass the same message, error and progress holders on to
 * runImportBankSync or uploadImportFile.
 */
package com.valvinor.finances.nativeapp.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AccountInfo
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import com.valvinor.finances.nativeapp.ui.components.SectionTitle
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.valvinor.finances.nativeapp.data.EntityInfo
import com.valvinor.finances.nativeapp.data.EntitySettings

// Content of ImportScreen (ImportScreen.kt), which holds these states, loads the accounts and
// owns [picker] ("Pick file & import"). "Upload bank statement" uses its own document picker and
// uploadImportFile.
@Composable
internal fun ImportScreenContent(
    scope: CoroutineScope,
    container: AppContainer,
    picker: ManagedActivityResultLauncher<String, Uri?>,
    error: MutableState<String?>,
    message: MutableState<String?>,
    syncResult: MutableState<String?>,
    syncing: MutableState<Boolean>,
    accountMenu: MutableState<Boolean>,
    accounts: MutableState<List<AccountInfo>>,
    selectedAccountId: MutableState<Int?>,
    uploading: MutableState<Boolean>,
) {
    val context = LocalContext.current
    // OpenDocument takes an array of MIME types and returns the chosen document's Uri, or null if
    // the user backs out, in which case nothing happens.
    val documentPicker =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            if (uri == null) return@rememberLauncherForActivityResult
            // The account is read when the picker returns, not when it opened. The upload button
            // below has no account check, so this is where a missing selection is caught: the
            // error is shown and no upload starts.
            val accountId = selectedAccountId.value
            if (accountId == null) {
                error.value = "Select an account first."
                return@rememberLauncherForActivityResult
            }
            // Set before launching so the labels switch to "Uploading…" and importButton disables
            // on the very next recomposition, without waiting for the coroutine to run.
            uploading.value = true
            scope.launch { uploadImportFile(context, uri, container, accountId, message, error, uploading) }
        }

    // Constant arguments, so this list has no refresh behaviour of its own.
    RefreshList(refreshing = false, onRefresh = { }) {
        item {
            ErrorText(error.value)
        }
        // The item exists only while a message is set, so an empty message takes no list row.
        if (message.value != null) {
            item {
                Text(message.value!!)
            }
        }

        item {
            SectionTitle("Bank sync")
        }
        if (syncResult.value != null) {
            item {
                Text(syncResult.value!!)
            }
        }

        // Clearing syncResult and error first removes the previous run's text. Setting syncing
        // disables this button, so a second click cannot start another run while the flag is true.
        item {
            Button(
                onClick = {
                    syncing.value = true
                    syncResult.value = null
                    error.value = null
                    scope.launch {
                        runImportBankSync(container, syncResult, error, syncing)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !syncing.value,
            ) { Text(if (syncing.value) "Syncing…" else "Run bank sync") }
        }

        item {
            HorizontalDivider()
        }
        item {
            SectionTitle("Bank statement")
        }
        item {
            SectionTitle("Account")
        }

        item {
            TextButton(
                onClick = { accountMenu.value = true }
            ) {
                // Falls back to "Select account" when nothing is chosen or the chosen id is
                // missing from the list. For example, if the selected id is 7 but no loaded
                // account has id 7, the fallback is shown.
                val current = accounts.value.firstOrNull { it.id == selectedAccountId.value }
                Text(current?.name ?: "Select account")
            }
            DropdownMenu(
                expanded = accountMenu.value,
                onDismissRequest = { accountMenu.value = false }
            ) {
                // An empty list shows one disabled placeholder, so the open menu is never blank.
                if (accounts.value.isEmpty()) {
                    DropdownMenuItem(
                        text = { Text("No accounts available") },
                        onClick = { accountMenu.value = false },
                        enabled = false
                    )
                } else {
                    accountMenuItems(accounts, selectedAccountId, accountMenu)
                }
            }
        }

        item {
            Button(
                onClick = { documentPicker.launch(arrayOf("text/csv", "text/*", "*/*")) },
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (uploading.value) "Uploading…" else "Upload bank statement") }
        }
        // Uses the caller-owned picker, whose result is handled in ImportScreen.
        item { importButton(picker, uploading, selectedAccountId) }
    }
}

// One menu item per account; picking one selects it and closes the menu.
@Composable
fun ColumnScope.accountMenuItems(
    accounts: MutableState<List<AccountInfo>>,
    selectedAccountId: MutableState<Int?>,
    accountMenu: MutableState<Boolean>
) {
    // Delegated read, so the menu items are rebuilt when the account list changes.
    val accountList by accounts
    // Items appear in list order.
    for (account in accountList) {
        DropdownMenuItem(
            text = { Text(account.name) },
            onClick = {
                selectedAccountId.value = account.id
                accountMenu.value = false
            }
        )
    }
}

// Enabled only when no upload is running and an account has been chosen.
@Composable
fun LazyItemScope.importButton(
    picker: ManagedActivityResultLauncher<String, android.net.Uri?>,
    uploading: MutableState<Boolean>,
    selectedAccountId: MutableState<Int?>
) {
    // Both reads are delegated, so the enabled state and the label follow changes to either
    // holder.
    val isUploading by uploading
    val accountId by selectedAccountId
    // For example, with no upload running and account 3 selected, the button is enabled; with no
    // account selected, it is disabled.
    Button(
        onClick = { picker.launch("*/*") },
        modifier = Modifier.fillMaxWidth(),
        enabled = !isUploading && accountId != null
    ) {
        Text(if (isUploading) "Uploading…" else "Pick file & import")
    }
}
