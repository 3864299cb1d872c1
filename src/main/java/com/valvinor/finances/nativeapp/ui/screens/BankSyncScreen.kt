/*
 * Builds a bank sync screen that keeps its UI state in remembered Compose holders and passes those
 * holders to top-level helper functions instead of reading or writing them here. Plaid link and
 * Teller Connect each get a launcher whose callbacks forward the outcome, plus the shared holders,
 * to a helper. A load runs once on entry. BankSyncContent receives every holder and both
 * launchers, so its controls share the state the callbacks update.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.valvinor.finances.nativeapp.data.AccountInfo
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.BankConnectionsSnapshot
import com.valvinor.finances.nativeapp.data.TellerAccountChoice
import com.valvinor.finances.nativeapp.data.TellerConfig
import com.valvinor.finances.nativeapp.data.rememberPlaidLinkLauncher

@Composable
fun BankSyncScreen(container: AppContainer, onBack: (() -> Unit)? = null) {
  // These use remember, not rememberSaveable, so they survive recomposition but start empty again
  // after a configuration change; the load on entry then refills them.
  val snapshot = remember { mutableStateOf<BankConnectionsSnapshot?>(null) }
  val accounts = remember { mutableStateOf<List<AccountInfo>>(emptyList()) }
  val tellerConfig = remember { mutableStateOf<TellerConfig?>(null) }
  val tellerToken = remember { mutableStateOf("") }
  val tellerAccountId = remember { mutableStateOf<Int?>(null) }
  val tellerAccountMenu = remember { mutableStateOf(false) }
  val tellerChoices = remember { mutableStateOf<List<TellerAccountChoice>>(emptyList()) }
  val error = remember { mutableStateOf<String?>(null) }
  val message = remember { mutableStateOf<String?>(null) }
  val refreshing = remember { mutableStateOf(false) }
  val syncing = remember { mutableStateOf(false) }
  // The content and both Plaid callbacks receive this same holder.
  val linkingAccountId = remember { mutableStateOf<Int?>(null) }
  val exchangingTeller = remember { mutableStateOf(false) }
  val connectingTeller = remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()
  val ctx = LocalContext.current

  val openPlaid = rememberPlaidLinkLauncher(
    onSuccess = { publicToken ->
      bankSyncOnPlaidSuccess(
        scope, linkingAccountId, container, message, refreshing, error, snapshot, accounts, tellerConfig, publicToken,
      )
    },
    onExit = { err -> bankSyncOnPlaidExit(linkingAccountId, error, err) },
  )
  // The Teller result handler gets the coroutine scope along with the raw activity result.
  val openTellerConnect =
    rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
      bankSyncOnTellerResult(
        scope, connectingTeller, container, tellerChoices, tellerAccountId, tellerToken, message,
        refreshing, error, snapshot, accounts, tellerConfig, result,
      )
    }

  // Keyed on Unit, so it runs once when the screen enters composition and is cancelled if it
  // leaves; recompositions do not repeat the load.
  LaunchedEffect(Unit) { bankSyncLoad(container, refreshing, error, snapshot, accounts, tellerConfig) }

  // onBack may be null and is passed through unchanged.
  ScreenWithOptionalBack("Bank sync", onBack) {
    BankSyncContent(
      scope, container, openPlaid, openTellerConnect, ctx, refreshing, error, snapshot, accounts, tellerConfig,
      message, linkingAccountId, tellerAccountMenu, tellerAccountId, connectingTeller, tellerToken, tellerChoices,
      exchangingTeller, syncing,
    )
  }
}
