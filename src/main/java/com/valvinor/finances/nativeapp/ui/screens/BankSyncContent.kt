/*
 * Builds the scrolling body of the bank sync screen from state objects that the caller creates and
 * owns, and writes user actions back into those same objects. Pull-to-refresh and the actions that
 * succeed call load, which hands the state objects to bankSyncLoad so the connections snapshot,
 * the account list and the Teller config are refilled in place. Each network action runs in the
 * given scope, catches its failure with runCatching and shows the exception message in the error
 * state. The Teller flow needs a chosen app account first, then either opens Teller Connect or
 * exchanges a pasted token for accounts and finalizes one of them.
 */
package com.valvinor.finances.nativeapp.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valvinor.finances.nativeapp.TellerConnectActivity
import com.valvinor.finances.nativeapp.data.AccountInfo
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.BankConnectionsSnapshot
import com.valvinor.finances.nativeapp.data.TellerAccountChoice
import com.valvinor.finances.nativeapp.data.TellerConfig
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Refreshable content of the bank sync screen: the error line, the linked connections, the cloud
// accounts, the Teller setup and the sync button.
@Composable
internal fun BankSyncContent(
    scope: CoroutineScope,
    container: AppContainer,
    openPlaid: (String) -> Unit,
    openTellerConnect: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    refreshingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    snapshotState: MutableState<BankConnectionsSnapshot?>,
    accountsState: MutableState<List<AccountInfo>>,
    tellerConfigState: MutableState<TellerConfig?>,
    messageState: MutableState<String?>,
    linkingAccountIdState: MutableState<Int?>,
    tellerAccountMenuState: MutableState<Boolean>,
    tellerAccountIdState: MutableState<Int?>,
    connectingTellerState: MutableState<Boolean>,
    tellerTokenState: MutableState<String>,
    tellerChoicesState: MutableState<List<TellerAccountChoice>>,
    exchangingTellerState: MutableState<Boolean>,
    syncingState: MutableState<Boolean>,
) {
    // Each local is delegated with `by` to a caller-owned MutableState, so reads subscribe this
    // composable to recomposition and writes go straight back into the shared object.
    var refreshing by refreshingState
    var error by errorState
    var snapshot by snapshotState
    var accounts by accountsState
    var tellerConfig by tellerConfigState
    var message by messageState
    var linkingAccountId by linkingAccountIdState
    var tellerAccountMenu by tellerAccountMenuState
    var tellerAccountId by tellerAccountIdState
    var connectingTeller by connectingTellerState
    var tellerToken by tellerTokenState
    var tellerChoices by tellerChoicesState
    var exchangingTeller by exchangingTellerState
    var syncing by syncingState

    // Reloads the connections snapshot, the accounts and the Teller config.
    suspend fun load() {
        // The MutableState objects are passed, not the unwrapped values, so bankSyncLoad can write
        // new values that every reader here sees.
        bankSyncLoad(container, refreshingState, errorState, snapshotState, accountsState, tellerConfigState)
    }

    // The refreshing flag drives RefreshList's indicator, and a pull starts load in the caller's
    // scope rather than blocking composition.
    RefreshList(refreshing, { scope.launch { load() } }) {
        item {
            ErrorText(error)
        }

        // The snapshot is copied into a local because a delegated property cannot be smart-cast,
        // and the copy lets the null check narrow it for the rest of the block.
        val current = snapshot
        if (current != null) {
            item {
                Text(current.linkNote)
            }
            item {
                Text(
                    "Linked connections",
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            // The placeholder is added only for an empty list, and items over an empty list adds
            // no rows, so exactly one of the two shows.
            if (current.connections.isEmpty()) {
                item {
                    Text(
                        "No Plaid connections",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // Lazy list keys must be unique across the whole list, so connection and account keys
            // carry a prefix.
            items(current.connections, { "connection-${it.id}" }) { connection ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        // Only the text block sits in this inner column, and weight is resolved
                        // against the enclosing padded column.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                connection.accountName,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            // A null institutionName falls back to the word "bank", so a Plaid
                            // connection with no institution reads as "Plaid • bank • status …".
                            Text(
                                "${connection.provider} • ${connection.institutionName ?: "bank"} • status ${connection.status}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // A null lastSyncedAt gives "Not synced yet" instead of a "Last synced
                            // null" line.
                            Text(
                                connection.lastSyncedAt?.let { "Last synced $it" } ?: "Not synced yet",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }

        item {
            Text(
                "Cloud bank accounts",
                style = MaterialTheme.typography.titleSmall,
            )
        }
        if (accounts.isEmpty()) {
            item {
                Text(
                    "No accounts loaded",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        items(accounts, { "account-${it.id}" }) { account ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(
                        account.name,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // bankSyncConnectionFor looks the account up through the snapshot state, and
                    // when it returns null no "Linked through" line is drawn.
                    bankSyncConnectionFor(snapshotState, account.id)?.let {
                        Text("Linked through ${it.provider}", style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton(onClick = {
                        scope.launch {
                            // The account id is set before the token request so this account's
                            // button reads "Linking..." while it runs. Only one id is held, so
                            // tapping another account moves the label there.
                            linkingAccountId = account.id
                            error = null
                            // On success the link token goes to openPlaid, and this block does not
                            // clear linkingAccountId. On failure the id is cleared so the label
                            // returns to "Link". An exception with no message sets error to null,
                            // so no error text is shown.
                            runCatching { container.api.plaidLinkToken(account.id).linkToken }
                                .onSuccess { linkToken ->
                                    openPlaid(linkToken)
                                }
                                .onFailure {
                                    linkingAccountId = null
                                    error = it.message
                                }
                        }
                    }) {
                        Text(if (linkingAccountId == account.id) "Linking..." else "Link")
                    }
                }
            }
        }

        // The whole Teller section, including any fetched choices, appears only when a config is
        // loaded and enabled. A null config or enabled = false hides it.
        tellerConfig?.takeIf { it.enabled }?.let { cfg ->
            item {
                Text(
                    "Teller Connect",
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            item {
                Text(
                    "Application ID: ${cfg.applicationId}\nEnvironment: ${cfg.environment}",
                )
            }
            item {
                Box {
                    // The label falls back to "Choose account" both when no account with the
                    // chosen id is in the current list and when that account's name is blank. For
                    // example, a chosen id 7 whose account is named "" still reads "Choose
                    // account".
                    OutlinedButton(onClick = { tellerAccountMenu = true }) {
                        Text(
                            accounts
                                .firstOrNull { it.id == tellerAccountId }?.name
                                ?.ifBlank { "Choose account" }
                                ?: "Choose account",
                        )
                    }
                    DropdownMenu(
                        expanded = tellerAccountMenu,
                        onDismissRequest = { tellerAccountMenu = false },
                    ) {
                        // A blank account name is replaced by its id in the menu, so an unnamed
                        // account with id 12 shows as "12".
                        accounts.forEach { account ->
                            DropdownMenuItem(
                                text = { Text(account.name.ifBlank { account.id.toString() }) },
                                onClick = {
                                    tellerAccountId = account.id
                                    tellerAccountMenu = false
                                },
                            )
                        }
                    }
                }
            }
            item {
                Button(
                    onClick = {
                        tellerAccountId
                            ?.let { accountId ->
                                connectingTeller = true
                                // connectingTeller is set before the launch, which disables the
                                // button and shows "Opening..." until the activity result handler
                                // resets it.
                                error = null
                                // Teller Connect runs in its own activity for the selected account;
                                // its result (bankSyncOnTellerResult) enables the button again.
                                openTellerConnect.launch(TellerConnectActivity.intent(context, accountId))
                            } ?: run {
                            // With no account chosen nothing is launched, and only this message is
                            // set.
                            error = "Choose a non-Plaid account for Teller."
                        }
                    },
                    enabled = !connectingTeller,
                ) {
                    Text(if (connectingTeller) "Opening..." else "Open Teller Connect")
                }
            }
            item {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "Successful Teller links redirect back to the app. You can also paste a Teller token here.",
                        modifier = Modifier.padding(12.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            item {
                OutlinedTextField(
                    value = tellerToken,
                    onValueChange = { tellerToken = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Teller token") },
                    singleLine = false,
                )
            }
            // The header and cards are emitted only after an exchange has filled tellerChoices,
            // and a successful finalize empties the list again.
            if (!tellerChoices.isEmpty()) {
                item {
                    Text(
                        "Fetched Teller accounts",
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
                for (choice in tellerChoices) {
                    // These rows are added without keys, so the lazy list tracks them by position.
                    item {
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        choice.name,
                                        style = MaterialTheme.typography.titleMedium,
                                    )
                                    Text(
                                        "${choice.institutionName} • account ${choice.lastFour}",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                                Spacer(modifier = Modifier.height(8.dp))
                                Button(
                                    onClick = {
                                        tellerAccountId?.let { accountId ->
                                            scope.launch {
                                                // Finalize sends the pasted token, the Teller
                                                // account's id and the chosen app account id
                                                // together, and the success message shows the
                                                // accountId the server returns.
                                                runCatching { container.api
                                                    .finalizeTellerLink(
                                                        tellerToken,
                                                        choice.id,
                                                        accountId,
                                                    ) }
                                                    .onSuccess { result ->
                                                        message = "Linked Teller account: ${result.accountId}"
                                                        // After a successful link the choices and token are
                                                        // cleared, which hides the fetched list and disables
                                                        // the fetch button because the token is now blank.
                                                        // load then refreshes the connections and accounts
                                                        // to show the new link.
                                                        tellerChoices = emptyList()
                                                        tellerToken = ""
                                                        load()
                                                    }
                                                    .onFailure { error = it.message }
                                            }
                                        } ?: run {
                                            // Without a chosen app account no request is sent. The
                                            // error asks the user to choose one first.
                                            error = "Choose a non-Plaid account before linking Teller."
                                        }
                                    },
                                ) {
                                    Text("Link")
                                }
                            }
                        }
                    }
                }
            }
            item {
                Button(
                    onClick = {
                        tellerAccountId?.let { accountId ->
                            scope.launch {
                                // The busy flag disables the button and shows "Working..." while
                                // the request runs. It is cleared after both outcomes.
                                exchangingTeller = true
                                error = null
                                // The Result is kept in a local so the reload below can depend on
                                // whether the exchange succeeded.
                                val exchange = runCatching { container.api
                                    .exchangeTellerToken(
                                        tellerToken,
                                    ).accounts }
                                    .onSuccess { choices ->
                                        tellerChoices = choices
                                        // The count is the size of the returned list, for example
                                        // "Fetched 3 Teller accounts.". With zero accounts the
                                        // message says 0 and the fetched section stays hidden
                                        // because the list is empty.
                                        message = "Fetched ${choices.size} Teller accounts."
                                    }
                                    .onFailure { tellerError ->
                                        error = tellerError.message
                                    }
                                exchangingTeller = false
                                // The reload runs only after a successful exchange, so a failure's
                                // message stays on screen.
                                if (exchange.isSuccess) load()
                            }
                        } ?: run {
                            error = "Choose a non-Plaid account before exchanging a Teller token."
                        }
                    },
                    enabled = !exchangingTeller &&
                        tellerToken.isNotBlank() &&
                        tellerAccountId != null,
                ) {
                    Text(if (exchangingTeller) "Working..." else "Fetch/Link Teller Token")
                }
            }
        }

        // message is a delegated property, so the null check cannot smart-cast it, and orEmpty
        // supplies the non-null String that Text needs.
        if (message != null) {
            item {
                Text(
                    message.orEmpty(),
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }

        item {
            TextButton(
                onClick = {
                    scope.launch {
                        // The error and the previous message are both cleared first, so only this
                        // sync's outcome is shown once it finishes.
                        syncing = true
                        error = null
                        message = null
                        // The imported and updated counts from the sync response are turned into
                        // the status message by bankSyncResultText.
                        val sync = runCatching { container.api.runBankSync() }
                            .onSuccess { refreshed ->
                                message = bankSyncResultText(refreshed.imported, refreshed.updated)
                            }
                            .onFailure { refreshError ->
                                error = refreshError.message
                            }
                        // syncing is reset before the optional reload, so the button becomes
                        // enabled again as soon as the sync request ends, without waiting for the
                        // reload.
                        syncing = false
                        // The reload runs after a successful sync so the connections and accounts
                        // reflect the refresh; after a failure its message stays on screen.
                        if (sync.isSuccess) load()
                    }
                },
                enabled = !syncing,
            ) {
                // The label follows the same flag that disables the button, so "Syncing..." shows
                // exactly while taps are blocked.
                Text(if (syncing) "Syncing..." else "Run sync")
            }
        }
    }
}
