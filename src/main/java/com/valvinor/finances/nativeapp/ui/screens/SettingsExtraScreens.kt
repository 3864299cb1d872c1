package com.valvinor.finances.nativeapp.ui.screens

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.valvinor.finances.nativeapp.data.AccountInfo
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.BankConnectionsSnapshot
import com.valvinor.finances.nativeapp.data.TellerConfig
import com.valvinor.finances.nativeapp.data.rememberPlaidLinkLauncher
import kotlinx.coroutines.launch

@Composable
fun BankSyncScreen(container: AppContainer, onBack: (() -> Unit)? = null) {
  val snapshot = remember { mutableStateOf<BankConnectionsSnapshot?>(null) }
  val accounts = remember { mutableStateOf<List<AccountInfo>>(emptyList()) }
  val tellerConfig = remember { mutableStateOf<TellerConfig?>(null) }
  val tellerToken = remember { mutableStateOf("") }
  val tellerAccountId = remember { mutableStateOf<Int?>(null) }
  val tellerAccountMenu = remember { mutableStateOf(false) }
  val tellerChoices = remember { mutableStateOf<List<AccountInfo>>(emptyList()) }
  val error = remember { mutableStateOf<String?>(null) }
  val message = remember { mutableStateOf<String?>(null) }
  val refreshing = remember { mutableStateOf(false) }
  val syncing = remember { mutableStateOf(false) }
  val linkingAccountId = remember { mutableStateOf<Int?>(null) }
  val exchangingTeller = remember { mutableStateOf(false) }
  val connectingTeller = remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()
  val ctx = LocalContext.current

  // Reloads bank connections, accounts and the Teller config into the screen state.
  suspend fun load() {
    refreshing.value = true
    error.value = null
    // All three fetches share one runCatching. If a later call fails, the values already assigned
    // stay in place beside the error.
    runCatching {
      snapshot.value = container.bankConnections()
      accounts.value = container.accounts()
      tellerConfig.value = container.tellerConfig()
    }.onFailure { e -> error.value = e.message ?: "Could not load bank connections." }
    // This is cleared on failure too, so the loading text cannot stick.
    refreshing.value = false
  }

  // Kept in remember so the Plaid launcher gets the same callback across recompositions. The
  // callback reads linkingAccountId when it runs, not when it was created.
  val openPlaidFromCallback: (String) -> Unit =
    remember(scope, container) {
      { publicToken: String ->
        scope.launch {
          // The token is exchanged only when an account row stored its id before opening Plaid.
          // With no id, the public token is not used.
          val aid = linkingAccountId.value ?: return@launch
          runCatching {
            val resp = container.exchangePlaidPublicToken(publicToken)
            container.linkAccountPlaid(aid, resp.access_token)
          }.onSuccess {
            // Cleared on both success and failure, so a later Plaid result cannot link to an old
            // row.
            linkingAccountId.value = null
            message.value =
              "Linked to ${it.providerDisplayName ?: "bank"}${it.mask?.let { m -> " •••$m" } ?: ""}."
            load()
          }.onFailure { e ->
            linkingAccountId.value = null
            error.value = e.message ?: "Link failed."
          }
        }
      }
    }
  val openPlaid = rememberPlaidLinkLauncher(
    onSuccess = openPlaidFromCallback,
    onExit = { err ->
      linkingAccountId.value = null
      error.value = err
    },
  )

  val openTellerLauncher =
    rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
      scope.launch {
        // Cleared first for every result code, so the Plaid button and the Teller button come back
        // even after a cancel or an error.
        connectingTeller.value = false
        when (result.resultCode) {
          Activity.RESULT_OK -> {
            val json = result.data?.getStringExtra(TellerConnectActivity.EXTRA_ENROLLMENT_JSON)
            // A blank extra is handled the same as a missing one.
            if (json.isNullOrBlank()) {
              error.value = "Teller did not return enrollment data."
              return@launch
            }
            runCatching {
              val payload =
                container.tellerService.parseTellerConnectSuccessPayload(
                  org.json.JSONObject(json),
                )
                  ?: error("Teller did not return enrollment data.")
              val res = container.exchangeTellerAccessToken(payload)
              val choices = tellerChoices.value
              val aid = tellerAccountId.value
              // Several choices plus a selected account links only that account. Any choices at
              // all auto-link every Teller account. With no choices, a zero result gives the plain
              // "Teller connected." message.
              when {
                choices.size > 1 && aid != null ->
                  container.linkAccountTeller(aid, res.access_token, res.enrollment_id)
                choices.isNotEmpty() ->
                  container.autoLinkTellerAccounts(container.tellerAccounts())
                else -> TellerLinkAutoResult(0, 0, null)
              }
            }.onSuccess { auto ->
              tellerToken.value = ""
              // Reset only on success. On failure the token and choices are kept.
              tellerChoices.value = emptyList()
              message.value =
                when {
                  // linked=1, skipped=2 gives "Linked 1 Teller account, 2 already linked."
                  // linked=3, skipped=0 gives "Linked 3 Teller accounts."
                  auto.linked > 0 ->
                    "Linked ${auto.linked} Teller account${if (auto.linked != 1) "s" else ""}" +
                      if (auto.skipped > 0) ", ${auto.skipped} already linked." else "."
                  auto.skipped > 0 -> "All Teller accounts were already linked."
                  else -> "Teller connected."
                }
              load()
            }.onFailure { e ->
              error.value = e.message ?: "Could not link Teller account."
            }
          }
          // A cancel by the user shows nothing.
          Activity.RESULT_CANCELED -> Unit
          else ->
            error.value =
              result.data?.getStringExtra(TellerConnectActivity.EXTRA_ERROR)
                ?: "Could not open Teller Connect."
        }
      }
    }

  // Loads once on first composition. Every later reload comes from a success handler below.
  LaunchedEffect(Unit) { load() }
  // Picks the first account only while nothing is selected, so a choice survives reloads. With no
  // accounts it stays null.
  LaunchedEffect(accounts.value) {
    if (tellerAccountId.value == null) {
      tellerAccountId.value = accounts.value.firstOrNull()?.id
    }
  }

  ScreenWithOptionalBack("Bank sync", onBack) {
    val launchPlaid: () -> Unit = {
      error.value = null
      scope.launch {
        runCatching { container.createPlaidLinkToken() }
          .onSuccess { openPlaid(it) }
          .onFailure { e ->
            linkingAccountId.value = null
            error.value = e.message ?: "Could not start Plaid Link."
          }
      }
    }
    val launchTellerConnect: () -> Unit = {
      connectingTeller.value = true
      error.value = null
      openTellerLauncher.launch(
        Intent(ctx, TellerConnectActivity::class.java).apply {
          // tellerConfig is non-null here because this launcher is only reachable from the button
          // shown when tellerReady, and tellerReady requires a loaded config.
          putExtra(TellerConnectActivity.EXTRA_APP_ID, tellerConfig.value!!.application_id)
          tellerConfig.value!!.environment?.let { env ->
            putExtra(TellerConnectActivity.EXTRA_ENVIRONMENT, env)
          }
        },
      )
    }

    when {
      // The placeholder shows only before the first snapshot arrives. Later refreshes keep showing
      // the previous data.
      refreshing.value && snapshot.value == null ->
        Text("Loading bank connections…", color = LedgerColors.textMuted)
      else -> {
        val snap = snapshot.value
        Text(
          "Connect Plaid or Teller, then link each app account to the right bank connection.",
          color = LedgerColors.textMuted,
          style = MaterialTheme.typography.bodyMedium,
        )
        snap?.let {
          BankStatusIntegration.statusLines(it).forEach { line ->
            CopperLabel(line, style = MaterialTheme.typography.bodyMedium)
          }
        }
        error.value?.let {
          Text(it, color = LedgerColors.negative, style = MaterialTheme.typography.bodySmall)
        }
        message.value?.let {
          Text(it, color = LedgerColors.textMuted, style = MaterialTheme.typography.bodySmall)
        }

        val plaidReady = snap?.plaid?.ready == true
        val tellerReady = tellerConfig.value?.ready == true
        val plaidConnections = snap?.plaid?.connections?.size ?: 0
        val tellerConnections = snap?.teller?.connections?.size ?: 0
        // An account counts as synced if it is linked to either provider.
        val syncedAccounts = accounts.value.count { it.plaid_item_id != null || it.teller_access_token != null }
        // The readiness hint appears only while both providers are ready and nothing has been
        // connected or linked yet.
        val showReadiness =
          plaidReady &&
            tellerReady &&
            plaidConnections == 0 &&
            tellerConnections == 0 &&
            syncedAccounts == 0
        if (showReadiness) {
          Text(
            "Plaid and Teller are configured on the server. You can connect a Plaid item or Teller enrollment below.",
            color = LedgerColors.positive,
            style = MaterialTheme.typography.bodyMedium,
          )
        }

        // Hidden while Teller Connect is open. Once Plaid connections exist, "Add Plaid item"
        // inside the section takes its place.
        if (plaidReady && plaidConnections == 0 && !connectingTeller.value) {
          CopperPrimaryButton(
            "Connect bank with Plaid",
            onClick = launchPlaid,
          )
        }

        snap?.let { s ->
          if (s.plaid.connections.isNotEmpty()) {
            CopperSection(title = "Plaid connections") {
              s.plaid.connections.forEach { c ->
                Row(
                  modifier = Modifier.fillMaxWidth(),
                  horizontalArrangement = Arrangement.SpaceBetween,
                  verticalAlignment = Alignment.CenterVertically,
                ) {
                  Column(modifier = Modifier.weight(1f)) {
                    CopperLabel(emoji = "🏦", label = c.name)
                  }
                  TextButton(
                    onClick = {
                      scope.launch {
                        runCatching { container.removePlaidConnection(c.token) }
                          .onSuccess {
                            message.value = "Removed ${c.name}."
                            load()
                          }
                          .onFailure { e -> error.value = e.message ?: "Remove failed." }
                      }
                    },
                  ) {
                    Text("Remove", color = LedgerColors.negative)
                  }
                }
              }
              if (plaidReady) {
                CopperSecondaryButton("Add Plaid item", onClick = launchPlaid)
              }
            }
          }
        }

        if (tellerReady) {
          CopperSecondaryButton(
            "Connect bank with Teller",
            onClick = launchTellerConnect,
            enabled = !connectingTeller.value,
            loading = connectingTeller.value,
          )
        }

        OutlinedTextField(
          value = tellerToken.value,
          onValueChange = { tellerToken.value = it },
          label = { CopperLabel("Advanced: link Teller access token") },
          modifier = Modifier.fillMaxWidth(),
          singleLine = true,
          colors = CopperTextFieldColors(),
        )
        if (accounts.value.isNotEmpty()) {
          Box(modifier = Modifier.fillMaxWidth()) {
            // Falls back to the first account when the stored id matches no loaded account.
            val selected =
              accounts.value.firstOrNull { it.id == tellerAccountId.value }
                ?: accounts.value.firstOrNull()
            CopperSecondaryButton(
              selected?.let { "${it.emoji ?: "🏦"} ${it.name}" } ?: "Select account",
              onClick = { tellerAccountMenu.value = true },
              modifier = Modifier.fillMaxWidth(),
            )
            DropdownMenu(
              expanded = tellerAccountMenu.value,
              onDismissRequest = { tellerAccountMenu.value = false },
            ) {
              accounts.value.forEach { a ->
                DropdownMenuItem(
                  text = { CopperLabel("${a.emoji ?: "🏦"} ${a.name}") },
                  onClick = {
                    tellerAccountId.value = a.id
                    tellerAccountMenu.value = false
                  },
                )
              }
            }
          }
        }
        CopperPrimaryButton(
          if (exchangingTeller.value) "Linking…" else "Link Teller access token",
          onClick = {
            val token = tellerToken.value.trim()
            val aid = tellerAccountId.value
            val cfg = tellerConfig.value
            if (token.isEmpty() || aid == null || cfg?.ready != true) return@CopperPrimaryButton
            exchangingTeller.value = true
            error.value = null
            message.value = null
            scope.launch {
              runCatching {
                // The exchange runs before the link, so a failure here stops linkAccountTeller
                // from being called.
                container.exchangeTellerAccessToken(TellerAccessTokenPayload(token))
                container.linkAccountTeller(aid, token)
              }.onSuccess {
                tellerToken.value = ""
                message.value = "Linked to ${it.providerDisplayName ?: "bank"}${it.mask?.let { m -> " •••$m" } ?: ""}."
                load()
              }.onFailure { e ->
                error.value = e.message ?: "Could not link Teller account."
              }
              // Reset after either outcome, so the button re-enables.
              exchangingTeller.value = false
            }
          },
          enabled = tellerToken.value.isNotBlank() && tellerAccountId.value != null && !exchangingTeller.value,
          loading = exchangingTeller.value,
        )

        CopperPrimaryButton(
          if (syncing.value) "Syncing…" else "Sync all linked banks now",
          onClick = {
            syncing.value = true
            error.value = null
            message.value = null
            scope.launch {
              runCatching { container.plaidSyncAll() }
                .onSuccess {
                  // 5 added and 2 modified gives "Sync complete. 7 transactions updated."
                  message.value = "Sync complete. ${it.added + it.modified} transactions updated."
                  load()
                }
                .onFailure { e -> error.value = e.message ?: "Sync failed." }
              syncing.value = false
            }
          },
          enabled = !syncing.value,
          loading = syncing.value,
        )

        accounts.value.forEach { a ->
          Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Column(modifier = Modifier.weight(1f)) {
              CopperLabel("${a.emoji ?: "🏦"} ${a.name}")
              Text(
                text = BankStatusIntegration.accountSubtitle(a),
                style = MaterialTheme.typography.bodySmall,
                color = LedgerColors.textMuted,
              )
            }
            // Stores the row's id before launching Plaid so the success callback knows which
            // account to link.
            TextButton(
              onClick = {
                linkingAccountId.value = a.id
                launchPlaid()
              },
            ) {
              // Shows "Re-link" when the account is already linked through either provider.
              Text(
                if (a.plaid_item_id != null || a.teller_access_token != null) "Re-link" else "Link",
              )
            }
          }
        }
      }
    }
  }
}
