package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import kotlinx.coroutines.launch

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
