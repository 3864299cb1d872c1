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

@Composable
fun ImportScreen(container: AppContainer) {
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val syncResult = remember { mutableStateOf<String?>(null) }
    val syncing = remember { mutableStateOf(false) }
    val accountMenu = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }

    val accounts = remember { mutableStateOf<List<AccountInfo>>(emptyList()) }
    val selectedAccountId = remember { mutableStateOf<Int?>(null) }

    LaunchedEffect(Unit) {
        // A failed load is ignored: accounts stay empty and the menu shows "No accounts
        // available".
        runCatching { container.repository.loadAccounts() }
            .onSuccess {
                accounts.value = it
                // Only fills a default when nothing is chosen yet, so a pick made before loading
                // finished is kept. An empty list leaves the selection null.
                if (selectedAccountId.value == null) selectedAccountId.value = it.firstOrNull()?.id
            }
    }

    val picker =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            if (uri == null) return@rememberLauncherForActivityResult
            // Read when the picker returns, so the account chosen at that moment is used, not the
            // one at launch.
            val accountId = selectedAccountId.value
            if (accountId == null) {
                renderState(error, "Select an account first.")
                return@rememberLauncherForActivityResult
            }
            invokeImport(container, uri, accountId, error, message)
        }

    RefreshList(refreshing = false, onRefresh = { }) {
        item {
            ErrorText(error.value)
        }
        if (message.value != null) {
            item {
                Text(message.value!!)
            }
        }

        item {
            SectionLabel("Bank sync")
        }
        if (syncResult.value != null) {
            item {
                Text(syncResult.value!!)
            }
        }

        item {
            // Earlier result and error are cleared before the sync starts. The button stays
            // disabled until syncing goes back to false, which blocks a second concurrent run.
            Button(
                onClick = {
                    syncing.value = true
                    syncResult.value = null
                    error.value = null
                    scope.launch {
                        runBankSync(container, syncResult, error, syncing)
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
            SectionLabel("Bank statement")
        }
        item {
            SectionLabel("Account", testTag = "import-select-account-label")
        }

        item {
            TextButton(
                onClick = { accountMenu.value = true }
            ) {
                // Falls back to the placeholder when nothing is selected or the selected id is not
                // among the loaded accounts.
                val current = accounts.value.firstOrNull { it.id == selectedAccountId.value }
                Text(current?.name ?: "Select account")
            }
            DropdownMenu(
                expanded = accountMenu.value,
                onDismissRequest = { accountMenu.value = false }
            ) {
                if (accounts.value.isEmpty()) {
                    DropdownMenuItem(
                        text = { Text("No accounts available") },
                        onClick = { accountMenu.value = false },
                        enabled = false
                    )
                } else {
                    accounts.value.forEach {
                        DropdownMenuItem(
                            text = { Text(it.name) },
                            onClick = {
                                selectedAccountId.value = it.id
                                accountMenu.value = false
                            }
                        )
                    }
                }
            }
        }

        item {
            // The MIME types run from specific to any file, so statements without a CSV type can
            // still be picked.
            Button(
                onClick = { picker.launch(arrayOf("text/csv", "text/*", "*/*")) },
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (uploading.value) "Uploading…" else "Upload bank statement") }
        }
    }
}

// One menu item per account; picking one selects it and closes the menu.
@Composable
fun ColumnScope.accountMenuItems(
    accounts: MutableState<List<AccountInfo>>,
    selectedAccountId: MutableState<Int?>,
    accountMenu: MutableState<Boolean>
) {
    val accountList by accounts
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
    // Reading through delegates makes the button recompose when either state changes.
    val isUploading by uploading
    val accountId by selectedAccountId
    Button(
        onClick = { picker.launch("*/*") },
        modifier = Modifier.fillMaxWidth(),
        enabled = !isUploading && accountId != null
    ) {
        Text(if (isUploading) "Uploading…" else "Pick file & import")
    }
}
