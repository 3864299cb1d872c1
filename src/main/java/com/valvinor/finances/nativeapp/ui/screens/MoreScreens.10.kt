package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.DeviceInfo

import kotlinx.coroutines.launch

@Composable
fun ProfileScreen(
    container: AppContainer,
    onSignedOut: () -> Unit = {},
    onBack: (() -> Unit)? = null,
) {
    val profile by container.sessionManager.profile.collectAsState()
    val scope = rememberCoroutineScope()
    // Nothing is rendered until the session emits a profile. The fields below are seeded from the
    // first non-null profile and are not re-synced when later profiles arrive, because these
    // remember calls take no keys.
    val initial = profile ?: return
    var saving by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var name by remember { mutableStateOf(initial.name) }
    var email by remember { mutableStateOf(initial.email) }
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    ScreenWithOptionalBack(
        title = "My Profile",
        onBack = onBack,
        content = {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                item {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {}
                }
                item {
                    ProfileScreenUser(initial.role, initial.status, Modifier.padding(horizontal = 12.dp))
                }
                item {
                    ProfileScreenNameField(name, { name = it }, Modifier.padding(12.dp))
                }
                item {
                    ProfileScreenEmailField(email, { email = it }, Modifier.padding(horizontal = 12.dp))
                }
                item {
                    OutlinedTextField(
                        value = newPassword,
                        onValueChange = { newPassword = it },
                        label = { Text("New Password (leave blank to keep current)") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        visualTransformation = PasswordVisualTransformation(),
                    )
                }
                item {
                    // Saving requires a non-blank name and email. Disabling while saving stops a
                    // second request from starting before the first one finishes.
                    val canSave = !saving && name.isNotBlank() && email.isNotBlank()
                    Button(
                        onClick = {
                            saving = true
                            message = null
                            scope.launch {
                                try {
                                    container.apiClient.updateProfile(
                                        name = name,
                                        email = email,
                                        currentPassword = currentPassword.ifBlank { null },
                                        newPassword = newPassword.ifBlank { null },
                                    )
                                    message = "Profile updated"
                                    // The password fields are cleared only on success. After a
                                    // failure they keep their contents so the user can retry.
                                    currentPassword = ""
                                    newPassword = ""
                                } catch (e: Exception) {
                                    // The exception message is used when there is one. A null
                                    // message falls back to the generic text.
                                    error = e.message ?: "Failed to update profile"
                                } finally {
                                    // This runs after both success and failure, so the button
                                    // always re-enables.
                                    saving = false
                                }
                            }
                        },
                        enabled = canSave,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(if (saving) "Saving…" else "Save")
                    }
                }
            }
        },
    )
}

@Composable
fun DevicesScreen(
    container: AppContainer,
    onSignedOut: () -> Unit = {},
    onBack: (() -> Unit)? = null,
) {
    var items by remember { mutableStateOf<List<DeviceInfo>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The previous error is cleared before each attempt. If the request fails, items keeps the
    // list from the last successful load.
    suspend fun load() {
        refreshing = true
        error = null
        try {
            items = container.apiClient.listDevices()
        } catch (e: Exception) {
            error = e.message ?: "Failed to load devices"
        } finally {
            refreshing = false
        }
    }

    // Loads the device list once when the screen enters composition.
    LaunchedEffect(Unit) {
        load()
    }
    ScreenWithOptionalBack(
        title = "Devices",
        onBack = onBack,
        content = {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Any load error is shown as the first row, above whatever devices are still
                // listed.
                error?.let { msg ->
                    item {
                        Text(msg, modifier = Modifier.fillMaxWidth().padding(12.dp), color = androidx.compose.material3.MaterialTheme.colorScheme.error)
                    }
                }
                // deviceId is the item key, so Compose keeps each row's state tied to its device
                // across reloads. LazyColumn requires unique keys, so duplicate ids would throw.
                items(items, key = { it.deviceId }) { d ->
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                        colors = CardDefaults.cardColors(containerColor = CopperSurfaceVariant),
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // Only the first 12 characters are shown. Shorter ids appear in full,
                            // but the ellipsis is always appended.
                            Text("Device: ${d.deviceId.take(12)}…", style = androidx.compose.material3.MaterialTheme.typography.titleSmall)
                            d.platform?.let { Text("Platform: $it", style = androidx.compose.material3.MaterialTheme.typography.bodySmall) }
                            d.browser?.let { Text("Browser: $it", style = androidx.compose.material3.MaterialTheme.typography.bodySmall) }
                            d.lastSeenAt?.let { Text("Last seen: $it", style = androidx.compose.material3.MaterialTheme.typography.bodySmall) }
                        }
                    }
                }
            }
        },
    )
}
