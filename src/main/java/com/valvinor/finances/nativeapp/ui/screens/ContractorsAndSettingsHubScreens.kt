/*
 * Shows a refreshable list of contractors fetched through the container's API, plus a static
 * settings menu and a simple titled message screen. The contractor screen keeps three pieces of
 * remembered state: items, refreshing flag and error text. loadList fills them through
 * loadListWithLoading, which clears the error, sets the flag, runs the load and records any
 * failure. Loading runs on first composition, on pull-to-refresh and whenever refreshSignal
 * changes; navigation is left to the caller through callbacks.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valvinor.finances.nativeapp.data.ContractorInfo
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.ui.components.EmptyState
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import kotlinx.coroutines.launch

@Composable
public fun ContractorsScreen(
  container: AppContainer,
  token: String?,
  resolveEntityId: suspend () -> String?,
  onBack: () -> Unit,
  onCreate: () -> Unit,
  onEdit: (Int) -> Unit,
  modifier: Modifier = Modifier,
  refreshSignal: Int = 0,
) {
  // Pull-to-refresh launches loadList in this scope, which composition cancels when the screen
  // leaves.
  val scope = rememberCoroutineScope()
  val snackbars = remember { SnackbarHostState() }
  // The MutableState objects are kept so loadListWithLoading can write them; the delegated vals
  // below only read.
  val itemsState = remember { mutableStateOf(listOf<ContractorInfo>()) }
  val items by itemsState
  val refreshingState = remember { mutableStateOf(false) }
  val refreshing by refreshingState
  val errorState = remember { mutableStateOf<String?>(null) }
  val error by errorState

  // A null entity id makes error() throw, so its message "No entity selected." becomes the error
  // text and the item list keeps its previous contents.
  suspend fun loadList() {
    loadListWithLoading(
      refreshingState = refreshingState,
      errorState = errorState,
      loadingError = "Failed to load contractors.",
      load = {
        resolveEntityId() ?: error("No entity selected.")
        itemsState.value = container.api.contractors()
      },
    )
  }

  LaunchedEffect(Unit) { loadList() }
  // Re-keyed on refreshSignal, so a caller that changes the value (for example 0 to 1 after a
  // save) forces a reload.
  LaunchedEffect(refreshSignal) { loadList() }

  Scaffold(
    modifier = modifier,
    topBar = { Box(Modifier.height(IntrinsicSize.Min)) { ScreenWithOptionalBack("Contractors", onBack) {} } },
    snackbarHost = { SnackbarHost(snackbars) },
  ) { pad ->
    RefreshList(
      modifier = Modifier.padding(pad),
      refreshing = refreshing,
      onRefresh = { scope.launch { loadList() } },
    ) {
      // Added as the first row so a load failure shows above the list rather than replacing it.
      item { ErrorText(error) }
      item {
        TextButton(onClick = onCreate, modifier = Modifier.fillMaxWidth()) { Text("Add contractor") }
      }
      // The empty message needs all three conditions, so an in-progress or failed load never reads
      // as "No contractors yet.".
      if (items.isEmpty() && error == null && !refreshing) {
        item { EmptyState("No contractors yet.") }
      }
      // Rows are keyed by contractor id, so ids must be unique within the list, as lazy lists
      // reject duplicate keys.
      items(items, key = { it.id }) { c ->
        Card(
          colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
          ),
        ) {
          Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // Weight 1 lets the text column take the remaining width and keeps the Edit button at
            // the row's end.
            Column(Modifier.weight(1f)) {
              val suffix = ""
              Text("${c.name}$suffix")
              Spacer(Modifier.height(4.dp))
              // A contractor with no business name and tinLast4 "1234" reads "other | 1099=yes"; a
              // null tinLast4 gives "1099=no".
              Text(
                "${c.businessName ?: "other"} | 1099=${if (c.tinLast4 != null) "yes" else "no"}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
              )
            }
            // Passes the row's id to the caller, which decides where editing happens.
            TextButton(onClick = { onEdit(c.id) }) { Text("Edit") }
          }
        }
      }
    }
  }
}

/**
 * Lists fixed settings entries; each button hands a route string to onNavigate, and the back
 * action shows only when onBack is given.
 */
@Composable
public fun SettingsHubScreen(
  onNavigate: (String) -> Unit,
  onBack: (() -> Unit)? = null,
) {
  ScreenWithOptionalBack(
    title = "Settings",
    onBack = onBack,
  ) {
    // Static menu: refreshing has nothing to reload.
    RefreshList(
      refreshing = false,
      onRefresh = {},
    ) {
      item {
        // Route strings must match the caller's navigation routes; an unknown one is still passed
        // through unchanged.
        TextButton(
          onClick = { onNavigate("more/devices") },
          modifier = Modifier.fillMaxWidth(),
        ) { Text("Devices") }
      }
      item {
        TextButton(
          onClick = { onNavigate("more/entities") },
          modifier = Modifier.fillMaxWidth(),
        ) { Text("Entities (switch local entity context)") }
      }
      item {
        TextButton(
          onClick = { onNavigate("more/entity-branding") },
          modifier = Modifier.fillMaxWidth(),
        ) { Text("Entity branding") }
      }
      item {
        TextButton(
          onClick = { onNavigate("more/bank-sync") },
          modifier = Modifier.fillMaxWidth(),
        ) { Text("Bank sync (SimpleFIN)") }
      }
      item {
        TextButton(
          onClick = { onNavigate("more/backup") },
          modifier = Modifier.fillMaxWidth(),
        ) {
          Text("Backup & Restore")
        }
      }
      item {
        TextButton(
          onClick = { onNavigate("more/entity-members") },
          modifier = Modifier.fillMaxWidth(),
        ) {
          Text("Entity Members")
        }
      }
    }
  }
}

/**
 * Shows a title with one line of text under the shared header, with an optional back action.
 */
@Composable
public fun SettingsPlaceholderScreen(
  title: String,
  message: String,
  onBack: (() -> Unit)? = null,
) {
  ScreenWithOptionalBack(
    title = title,
    onBack = onBack,
  ) {
    Text(message)
  }
}

/** Sets [refreshingState] around [load] and puts its failure into [errorState], [loadingError] when it has no message. */
private suspend fun loadListWithLoading(
  refreshingState: MutableState<Boolean>,
  errorState: MutableState<String?>,
  loadingError: String,
  load: suspend () -> Unit,
) {
  // The error is cleared before loading so a stale message disappears while a retry runs.
  refreshingState.value = true
  errorState.value = null
  try {
    load()
  } catch (e: Exception) {
    // An exception with a null message falls back to the screen's own loadingError text.
    errorState.value = e.message ?: loadingError
  } finally {
    // Runs in finally, so the refreshing flag drops after both success and failure.
    refreshingState.value = false
  }
}
