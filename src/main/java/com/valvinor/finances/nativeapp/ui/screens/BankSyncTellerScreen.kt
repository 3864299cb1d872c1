/*
 * Shows a bank-sync screen that loads the user's accounts, lets one be picked from a dropdown, and
 * starts a Teller Connect activity for that account. A one-time effect fetches the accounts into
 * state, and the menu writes the chosen id into tellerAccountId. The connect button reads that id,
 * sets connectingTeller and launches the activity. The activity result callback clears
 * connectingTeller again. The access token text field only edits local state here.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.valvinor.finances.nativeapp.TellerConnectActivity
import com.valvinor.finances.nativeapp.data.AccountInfo
import com.valvinor.finances.nativeapp.data.AppContainer
import kotlinx.coroutines.launch

@Composable
fun BankSyncScreen(paddingValues: PaddingValues, container: AppContainer) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // These values are held with remember rather than rememberSaveable, so they reset whenever the
    // composition is recreated, for example on a configuration change.
    var accounts by remember { mutableStateOf<List<AccountInfo>>(emptyList()) }
    var tellerToken by remember { mutableStateOf("") }
    var tellerAccountMenu by remember { mutableStateOf(false) }
    var tellerAccountId by remember { mutableStateOf<Int?>(null) }
    var connectingTeller by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The callback ignores the result code and data and only clears connectingTeller, so the
    // button re-enables whether the user connected or cancelled.
    val openTellerConnect = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        connectingTeller = false
    }
    // The accounts fill the account menu once the screen enters composition.
    LaunchedEffect(Unit) {
        try {
            // On failure the accounts list stays empty, so the menu has no items and the label
            // keeps its placeholder; error gets the exception message, which may itself be null.
            accounts = container.api.accounts()
        } catch (e: Exception) {
            error = e.message
        }
    }
    LazyColumn(
        modifier = Modifier.padding(paddingValues).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            TextButton(onClick = { tellerAccountMenu = true }) {
                // The label falls back to the placeholder both when nothing is chosen and when the
                // chosen id is no longer in the loaded list.
                val accountLabel = accounts.find { it.id == tellerAccountId }?.name ?: "Select account"
                Text(accountLabel)
            }
            DropdownMenu(
                expanded = tellerAccountMenu,
                onDismissRequest = { tellerAccountMenu = false },
            ) {
                for (a in accounts) {
                    DropdownMenuItem(
                        text = { Text(a.name) },
                        onClick = {
                            tellerAccountId = a.id
                            tellerAccountMenu = false
                        },
                    )
                }
            }
        }
        item {
            Button(
                onClick = {
                    val accountId = tellerAccountId
                    if (accountId != null) {
                        // This is set before launching so the button disables at once. Together
                        // with the enabled condition, this blocks a second launch while one is
                        // pending.
                        connectingTeller = true
                        scope.launch {
                            // Clearing the earlier error runs in a coroutine, so it happens on a
                            // later frame rather than synchronously in the click.
                            error = null
                        }
                        // Teller Connect runs in its own activity for the chosen account.
                        openTellerConnect.launch(TellerConnectActivity.intent(context, accountId))
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !connectingTeller && tellerAccountId != null,
            ) {
                Text(if (connectingTeller) "Connecting\u2026" else "Connect with Teller")
            }
        }
        item {
            OutlinedTextField(
                value = tellerToken,
                onValueChange = { tellerToken = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Access token") },
            )
        }
    }
}
