/*
 * Shows the account's devices from container.api.devices() in a pull-to-refresh list and lets each
 * one be revoked. DevicesScreen keeps three remembered states (refreshing, error, items) and loads
 * them once when it first composes. DeviceRow gets those same state holders and writes to them
 * after a revoke, so both paths share one spinner and one error slot.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.DeviceInfo
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun DevicesScreen(container: AppContainer, onSignedOut: () -> Unit, onBack: (() -> Unit)? = null) {
  val scope = rememberCoroutineScope()
  val refreshing = remember { mutableStateOf(false) }
  val error = remember { mutableStateOf<String?>(null) }
  val items = remember { mutableStateOf<List<DeviceInfo>>(emptyList()) }

  // Clears the error before fetching so an old message does not stay on screen. The finally block
  // resets refreshing whether the call succeeds or throws, and a failure keeps the previous items.
  suspend fun load() {
    refreshing.value = true
    error.value = null
    try {
      items.value = container.api.devices()
    } catch (e: Exception) {
      error.value = e.message
    } finally {
      refreshing.value = false
    }
  }
  val onRefresh: () -> Unit = { scope.launch { load() } }
  val listContent: LazyListScope.() -> Unit = {
    item { ErrorText(error.value) }
    val list = items.value
    if (list.isEmpty() && error.value == null && !refreshing.value) {
      // Shown only when the list is empty, there is no error and no load is running, so the hint
      // does not flash during the first load.
      item {
        Card {
          Text(
            "Devices appear here while an unlocked device shares the " +
              "transaction key.",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(12.dp),
          )
        }
      }
    }
    items(list.size, key = { list[it].id }) { index ->
      DeviceRow(list[index], scope, container, onSignedOut, refreshing, error, items)
    }
  }
  // The Unit key makes this run once when the screen enters composition, not on every
  // recomposition.
  LaunchedEffect(Unit) { load() }
  ScreenWithOptionalBack("Devices", onBack) {
    RefreshList(refreshing.value, onRefresh, content = listContent)
  }

}

@Composable
private fun DeviceRow(
  d: DeviceInfo,
  scope: CoroutineScope,
  container: AppContainer,
  onSignedOut: () -> Unit,
  refreshing: MutableState<Boolean>,
  error: MutableState<String?>,
  items: MutableState<List<DeviceInfo>>,
) {
  Card {
    Column(Modifier.padding(12.dp)) {
      // For example, label "Phone", a null clientType and isCurrent true give "Phone · this
      // device". All nulls on a non-current device give an empty string, which falls back to
      // "Device".
      Text(
        listOfNotNull(d.label, d.clientType, "this device".takeIf { d.isCurrent }).joinToString(" · ").ifEmpty { "Device" },
        style = MaterialTheme.typography.titleSmall,
      )
      Text(
        "Last seen ${d.lastUsedAt ?: ""}",
        style = MaterialTheme.typography.bodySmall,
      )
      TextButton(
        onClick = {
          scope.launch {
            refreshing.value = true
            error.value = null
            try {
              container.api.revokeDevice(d.id)
              // Revoking this device's own token signs the app out.
              if (d.isCurrent) return@launch onSignedOut()
              // For other devices the list is fetched again from the server rather than edited
              // locally. The early return above skips this fetch, but finally still clears
              // refreshing.
              items.value = container.api.devices()
            } catch (e: Exception) {
              error.value = e.message
            } finally {
              refreshing.value = false
            }
          }
        },
      ) { Text("Revoke") }
    }
  }
}
