/*
 * Top-level functions run the bank-sync screen's loading and account-linking flows, writing every
 * outcome into Compose MutableState holders the caller owns. bankSyncLoad refreshes the connection
 * snapshot, the account list and the optional Teller config, and both the Plaid and Teller
 * completion paths call it after a link and again after a bank sync. The non-suspending callbacks
 * read the in-progress markers, then launch the suspend finishers in the caller's scope. Each path
 * clears its marker, linkingAccountId or connectingTeller, on success and on failure.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.TellerConnectActivity
import com.valvinor.finances.nativeapp.data.AccountInfo
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.BankConnectionInfo
import com.valvinor.finances.nativeapp.data.BankConnectionsSnapshot
import com.valvinor.finances.nativeapp.data.TellerAccountChoice
import com.valvinor.finances.nativeapp.data.TellerConfig
import com.valvinor.finances.nativeapp.data.TellerConnectResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reports progress through refreshing and failures through error instead of throwing, so callers
 * can run it in the middle of a flow without wrapping it.
 */
suspend fun bankSyncLoad(
    container: AppContainer,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    snapshot: MutableState<BankConnectionsSnapshot?>,
    accounts: MutableState<List<AccountInfo>>,
    tellerConfig: MutableState<TellerConfig?>,
) {
    refreshing.value = true
    error.value = null
    try {
        // The fetches run in order, so if bankConnections throws, accounts is never requested and
        // keeps its previous value.
        snapshot.value = container.api.bankConnections()
        accounts.value = container.api.accounts()
        // Teller config is optional; a failure leaves it null.
        tellerConfig.value = runCatching { container.api.tellerConfig() }.getOrNull()
    } catch (e: Exception) {
        // An exception with no message leaves error null, so the screen shows no error text for
        // that failure.
        error.value = e.message
    } finally {
        // Runs on success and on failure, so the spinner state is always reset.
        refreshing.value = false
    }
}

suspend fun bankSyncFinishPlaidLink(
    container: AppContainer,
    publicToken: String,
    accountId: Int,
    message: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    snapshot: MutableState<BankConnectionsSnapshot?>,
    accounts: MutableState<List<AccountInfo>>,
    tellerConfig: MutableState<TellerConfig?>,
    linkingAccountId: MutableState<Int?>,
) {
    // The outer catch only sees failures from the exchange itself, because bankSyncLoad handles
    // its own errors and the sync has its own catch.
    try {
        val account = container.api.exchangePlaidToken(publicToken, accountId)
        // The marker is cleared once the exchange succeeds, and the catch below clears it when the
        // exchange fails.
        linkingAccountId.value = null
        message.value = "Linked ${account.name}. Syncing…"
        // This first reload shows the new link before the sync runs. The reload after the sync
        // picks up the imported data and runs whether the sync succeeded or not.
        bankSyncLoad(container, refreshing, error, snapshot, accounts, tellerConfig)
        try {
            val sync = container.api.runBankSync()
            // bankSyncResultText builds the message from the imported and updated counts.
            message.value = bankSyncResultText(sync.imported, sync.updated)
        } catch (e: Exception) {
            message.value = "Linked ${account.name}, but sync failed: ${e.message}"
        }
        bankSyncLoad(container, refreshing, error, snapshot, accounts, tellerConfig)
    } catch (e: Exception) {
        linkingAccountId.value = null
        error.value = e.message
    }
}

/**
 * The account id is read when the callback fires and passed by value, so the launched coroutine
 * still uses it after the marker is cleared.
 */
fun bankSyncOnPlaidSuccess(
    scope: CoroutineScope,
    linkingAccountId: MutableState<Int?>,
    container: AppContainer,
    message: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    snapshot: MutableState<BankConnectionsSnapshot?>,
    accounts: MutableState<List<AccountInfo>>,
    tellerConfig: MutableState<TellerConfig?>,
    publicToken: String,
) {
    // Ignore the result when no account is being linked.
    val accountId = linkingAccountId.value ?: return
    scope.launch {
        bankSyncFinishPlaidLink(
            container, publicToken, accountId, message, refreshing, error,
            snapshot, accounts, tellerConfig, linkingAccountId,
        )
    }
}

fun bankSyncOnPlaidExit(
    linkingAccountId: MutableState<Int?>,
    error: MutableState<String?>,
    err: String?,
) {
    linkingAccountId.value = null
    // A null or blank exit reason keeps whatever error is already shown.
    if (!err.isNullOrBlank()) {
        error.value = err
    }
}

suspend fun bankSyncFinishTellerConnect(
    container: AppContainer,
    connect: TellerConnectResult,
    tellerChoices: MutableState<List<TellerAccountChoice>>,
    tellerAccountId: MutableState<Int?>,
    tellerToken: MutableState<String>,
    message: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    snapshot: MutableState<BankConnectionsSnapshot?>,
    accounts: MutableState<List<AccountInfo>>,
    tellerConfig: MutableState<TellerConfig?>,
    connectingTeller: MutableState<Boolean>,
) {
    // Clears any earlier error so only this attempt's failure is shown.
    error.value = null
    try {
        val exchange = container.api.exchangeTellerToken(connect.accessToken)
        when (exchange.status) {
            "linked" -> {
                // Resets any pending manual-mapping state left from an earlier multi-account
                // result.
                tellerAccountId.value = null
                tellerToken.value = ""
                message.value = "Linked Teller connection. Syncing…"
                bankSyncLoad(container, refreshing, error, snapshot, accounts, tellerConfig)
                try {
                    container.api.runBankSync()
                    message.value = "Linked Teller connection and synced account(s)."
                    // Unlike the Plaid path, the second reload runs only when the sync succeeds.
                    bankSyncLoad(container, refreshing, error, snapshot, accounts, tellerConfig)
                } catch (e: Exception) {
                    message.value = "Linked Teller connection, but sync failed: ${e.message}"
                }
            }
            "needs_account_mapping" -> {
                // A missing accounts list is treated as empty.
                val choices = exchange.accounts ?: emptyList()
                tellerChoices.value = choices
                // A single candidate is finalized at once onto the account Connect was opened for. An empty
                // list links nothing and sets no message.
                if (choices.size == 1) {
                    val choice = choices.first()
                    // If finalizing throws, the outer catch sets error and tellerChoices keeps the
                    // single choice that was just stored.
                    val result = container.api.finalizeTellerLink(
                        accessToken = connect.accessToken,
                        tellerAccountId = choice.id,
                        mintsAccountId = connect.accountId,
                    )
                    tellerChoices.value = emptyList()
                    // Shows the returned account id when there is one, otherwise the chosen Teller
                    // account's name.
                    message.value = "Linked Teller account: ${result.accountId ?: choice.name}"
                    bankSyncLoad(container, refreshing, error, snapshot, accounts, tellerConfig)
                } else if (choices.size > 1) {
                    // Keeps the access token so a later per-account mapping step can finalize with
                    // it.
                    tellerToken.value = connect.accessToken
                    tellerAccountId.value = null
                    message.value = "Choose which app account to map each Teller account to."
                }
            }
            else -> {
                // Any status other than the two handled above is reported as an error and changes
                // no other state.
                error.value = "Unexpected Teller response: ${exchange.status}"
            }
        }
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        // Runs on every outcome, so the connecting flag is reset even after an exception.
        connectingTeller.value = false
    }
}

fun bankSyncOnTellerResult(
    scope: CoroutineScope,
    connectingTeller: MutableState<Boolean>,
    container: AppContainer,
    tellerChoices: MutableState<List<TellerAccountChoice>>,
    tellerAccountId: MutableState<Int?>,
    tellerToken: MutableState<String>,
    message: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    snapshot: MutableState<BankConnectionsSnapshot?>,
    accounts: MutableState<List<AccountInfo>>,
    tellerConfig: MutableState<TellerConfig?>,
    result: ActivityResult,
) {
    val connect = TellerConnectActivity.parseResult(result.resultCode, result.data)
    // Nothing is launched on this path, so the flag must be cleared here rather than in
    // bankSyncFinishTellerConnect.
    if (connect == null) {
        // Cancelled or failed connect flow.
        connectingTeller.value = false
        return
    }
    scope.launch {
        bankSyncFinishTellerConnect(
            container, connect, tellerChoices, tellerAccountId, tellerToken, message,
            refreshing, error, snapshot, accounts, tellerConfig, connectingTeller,
        )
    }
}

/**
 * Returns the first connection whose accountId matches, or null when there is no snapshot or no
 * match.
 */
fun bankSyncConnectionFor(
    snapshot: MutableState<BankConnectionsSnapshot?>,
    accountId: Int,
): BankConnectionInfo? =
    snapshot.value?.connections?.firstOrNull { it.accountId == accountId }
