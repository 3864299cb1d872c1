/*
 * Compose buttons and helpers for a bank connections screen. Each button sets a busy flag,
 * launches a coroutine on the caller's scope and calls a private suspend helper that calls
 * container.api and writes a user message. Some helpers then reload the screen through
 * bankSyncLoad, with refreshing held true around the reload. Every piece of state is a
 * MutableState passed in by the caller and shared across the buttons, so message, snapshot,
 * accounts and tellerConfig end up with whatever the last finished call wrote. The Teller flow has
 * two steps: the exchange button trades the typed token for a list of account choices, then a
 * choice button finalizes the link for the picked local account.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AccountInfo
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.BankConnectionInfo
import com.valvinor.finances.nativeapp.data.BankConnectionsSnapshot
import com.valvinor.finances.nativeapp.data.TellerAccountChoice
import com.valvinor.finances.nativeapp.data.TellerConfig
import com.valvinor.finances.nativeapp.ui.components.TwoLineRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Clears the previous message before the finalize call. On success it clears the token and the
 * choice list, so that list disappears, and reloads the screen. On failure it keeps both, so the
 * user can pick again.
 */
private suspend fun runTellerAccountSync(
    container: AppContainer,
    accountId: Int,
    choice: TellerAccountChoice,
    tellerToken: MutableState<String>,
    message: MutableState<String?>,
    tellerChoices: MutableState<List<TellerAccountChoice>>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    snapshot: MutableState<BankConnectionsSnapshot?>,
    accounts: MutableState<List<AccountInfo>>,
    tellerConfig: MutableState<TellerConfig?>,
) {
    message.value = null
    // The token is trimmed, matching the isNotBlank check that enables the exchange button.
    val res = runCatching { container.api.finalizeTellerLink(tellerToken.value.trim(), choice.id, accountId) }
    if (res.isSuccess) {
        val detail = res.getOrNull()
        // Prefers the accountId from the server reply and falls back to the choice's name when the
        // reply or its accountId is null.
        message.value = "Linked Teller account: ${detail?.accountId ?: choice.name}"
        tellerToken.value = ""
        tellerChoices.value = emptyList()
        refreshing.value = true
        bankSyncLoad(container, refreshing, error, snapshot, accounts, tellerConfig)
        refreshing.value = false
    } else {
        message.value = bankRepositoryErrorMessage(res.exceptionOrNull(), "Couldn't sync ${choice.name}.")
    }
}

/**
 * This helper doesn't clear message itself, because RunSyncButton already clears it before
 * launching.
 */
private suspend fun runBankSync(
    container: AppContainer,
    message: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    snapshot: MutableState<BankConnectionsSnapshot?>,
    accounts: MutableState<List<AccountInfo>>,
    tellerConfig: MutableState<TellerConfig?>,
    syncing: MutableState<Boolean>,
) {
    val res = runCatching { container.api.runBankSync() }
    if (res.isSuccess) {
        val detail = res.getOrNull()
        // Missing counts become 0: a reply with imported 3 and updated null shows "Synced 3
        // imported, 0 updated."
        message.value = bankSyncResultText(detail?.imported ?: 0, detail?.updated ?: 0)
        refreshing.value = true
        bankSyncLoad(container, refreshing, error, snapshot, accounts, tellerConfig)
        refreshing.value = false
    } else {
        message.value = bankRepositoryErrorMessage(res.exceptionOrNull(), "Couldn't sync bank balances.")
    }
    // Reset only after the reload, so the button stays disabled and reads "Syncing…" until the
    // snapshot has been refreshed.
    syncing.value = false
}

private suspend fun runTellerExchange(
    container: AppContainer,
    tellerAccountId: MutableState<Int?>,
    tellerToken: MutableState<String>,
    tellerChoices: MutableState<List<TellerAccountChoice>>,
    message: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    snapshot: MutableState<BankConnectionsSnapshot?>,
    accounts: MutableState<List<AccountInfo>>,
    tellerConfig: MutableState<TellerConfig?>,
    exchangingTeller: MutableState<Boolean>,
) {
    // The finally block clears exchangingTeller on every exit, including the early return below
    // when no account is picked.
    try {
        val accountId = tellerAccountId.value ?: return
        val token = tellerToken.value.trim()
        // Only the accounts list from the reply is kept; a failed call leaves tellerChoices as it
        // was.
        val res = runCatching { container.api.exchangeTellerToken(token).accounts }
        if (res.isSuccess) {
            tellerChoices.value = res.getOrNull().orEmpty()
            // For example, two returned accounts give "Found 2 matching Teller accounts…", and an
            // empty list gives "Found 0" with no choices shown.
            message.value = "Found ${res.getOrNull()?.size ?: 0} matching Teller accounts. Choose one to sync."
        } else {
            message.value = bankRepositoryErrorMessage(res.exceptionOrNull(), "Couldn't fetch accounts.")
            // A failed exchange still reloads the screen, so the connection data is refreshed even
            // though no choices came back.
            refreshing.value = true
            bankSyncLoad(container, refreshing, error, snapshot, accounts, tellerConfig)
            refreshing.value = false
        }
    } finally {
        exchangingTeller.value = false
    }
}

@Composable
internal fun LazyItemScope.TellerChoiceButton(
    scope: CoroutineScope,
    container: AppContainer,
    choice: TellerAccountChoice,
    tellerAccountId: MutableState<Int?>,
    tellerToken: MutableState<String>,
    message: MutableState<String?>,
    tellerChoices: MutableState<List<TellerAccountChoice>>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    snapshot: MutableState<BankConnectionsSnapshot?>,
    accounts: MutableState<List<AccountInfo>>,
    tellerConfig: MutableState<TellerConfig?>,
) {
    TextButton(
        onClick = {
            // Only sync once an account has been picked.
            val accountId = tellerAccountId.value
            if (accountId != null) {
                // The coroutine gets the accountId read at click time, so changing the selection
                // afterwards doesn't affect a sync already running.
                scope.launch {
                    runTellerAccountSync(
                        container, accountId, choice, tellerToken, message, tellerChoices,
                        refreshing, error, snapshot, accounts, tellerConfig,
                    )
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Shows the institution, the account name and the last four digits, separated by " · " and
        // "···".
        Text("${choice.institutionName} · ${choice.name} ···${choice.lastFour}")
    }
}

@Composable
internal fun LazyItemScope.TellerExchangeButton(
    scope: CoroutineScope,
    container: AppContainer,
    exchangingTeller: MutableState<Boolean>,
    tellerAccountId: MutableState<Int?>,
    tellerToken: MutableState<String>,
    tellerChoices: MutableState<List<TellerAccountChoice>>,
    message: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    snapshot: MutableState<BankConnectionsSnapshot?>,
    accounts: MutableState<List<AccountInfo>>,
    tellerConfig: MutableState<TellerConfig?>,
) {
    // exchangingTeller is set before launch, so the next recomposition disables the button and a
    // second tap can't start a parallel exchange. The button is enabled only when no exchange is
    // running, an account is picked and the token isn't blank.
    Button(
        onClick = {
            exchangingTeller.value = true
            scope.launch {
                runTellerExchange(
                    container, tellerAccountId, tellerToken, tellerChoices, message, refreshing,
                    error, snapshot, accounts, tellerConfig, exchangingTeller,
                )
            }
        },
        enabled = !exchangingTeller.value && tellerAccountId.value != null && tellerToken.value.isNotBlank(),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(if (exchangingTeller.value) "Exchanging…" else "Exchange Teller token")
    }
}

@Composable
internal fun LazyItemScope.RunSyncButton(
    scope: CoroutineScope,
    container: AppContainer,
    syncing: MutableState<Boolean>,
    message: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    snapshot: MutableState<BankConnectionsSnapshot?>,
    accounts: MutableState<List<AccountInfo>>,
    tellerConfig: MutableState<TellerConfig?>,
) {
    // Setting syncing before launch disables the button at once, and clearing message removes the
    // previous result while the new sync runs.
    Button(
        onClick = {
            syncing.value = true
            message.value = null
            scope.launch {
                runBankSync(container, message, refreshing, error, snapshot, accounts, tellerConfig, syncing)
            }
        },
        enabled = !syncing.value,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(if (syncing.value) "Syncing…" else "Run sync")
    }
}

@Composable
internal fun ConnectionRow(c: BankConnectionInfo) {
    // Null fields are dropped before joining. For example, institution "Bank", a null provider,
    // status "active" and lastSyncedAt "T" give "Bank · active · Synced T".
    TwoLineRow(
        c.accountName,
        listOfNotNull(
            c.institutionName,
            c.provider,
            c.status,
            c.lastSyncedAt?.let { "Synced $it" },
        ).joinToString(" · "),
        "",
    )
}

/** The message after a sync: what it imported and updated. */
internal fun bankSyncResultText(imported: Int, updated: Int): String = "Synced $imported imported, $updated updated."

/**
 * Uses the exception's own message, and the fallback text only when there is no exception or its
 * message is null.
 */
private fun bankRepositoryErrorMessage(e: Throwable?, fallback: String): String = e?.message ?: fallback
