/*
 * Two Compose screens are backed by the container's api: a profile editor and a device list.
 * ProfileScreen keeps its form state in remembered MutableState objects and passes them to helper
 * composables, so the load path and the save path write to the same state the fields display.
 * DeviceListScreen fetches the devices once on entry into its own local state and shows an error
 * row above the device cards. Both screens render through ScreenWithOptionalBack and set a busy
 * flag before an api call, then clear it in finally.
 */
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ProfileScreen(
    container: AppContainer,
    onSignedOut: () -> Unit = {},
    onBack: (() -> Unit)? = null,
) {
    // The scope is tied to this composition, so a save launched from it is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // The states are held as MutableState objects, not delegated properties, so helper composables
    // can read and write the very same instances.
    val refreshing = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val currentPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    // The fields are filled from the signed-in user's profile once the screen enters composition.
    LaunchedEffect(Unit) { profileScreenLoad(container, refreshing, error, name, email) }
    ScreenWithOptionalBack(
        title = "My Profile",
        onBack = onBack,
        content = {
            TextButton(onClick = onSignedOut, modifier = Modifier.fillMaxWidth()) { Text("Sign out") }
            ProfileScreenContent(scope, container, refreshing, error, name, email, message, currentPassword, newPassword, saving)
        },
    )
}

@Composable
internal fun ProfileNewPasswordField(newPasswordState: MutableState<String>) {
    // Writing through this delegate updates the caller's state object, so the parent's save button
    // sees the typed password.
    var newPassword by newPasswordState
    OutlinedTextField(
        value = newPassword,
        onValueChange = { newPassword = it },
        label = { Text("New Password (leave blank to keep current)") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        visualTransformation = PasswordVisualTransformation(),
    )
}

@Composable
internal fun ProfileSaveButton(
    scope: CoroutineScope,
    container: AppContainer,
    savingState: MutableState<Boolean>,
    nameState: MutableState<String>,
    emailState: MutableState<String>,
    messageState: MutableState<String?>,
    currentPasswordState: MutableState<String>,
    newPasswordState: MutableState<String>,
    errorState: MutableState<String?>,
) {
    var saving by savingState
    var message by messageState
    var error by errorState
    val name by nameState
    val email by emailState
    var currentPassword by currentPasswordState
    var newPassword by newPasswordState
    // The button is disabled while a save runs or when a field is blank: for example, name "Ann"
    // with email " " gives canSave false.
    val canSave = !saving && name.isNotBlank() && email.isNotBlank()
    // onClick sets saving and clears both messages at once, before the coroutine starts, so the
    // button disables on the next recomposition.
    Button(
        onClick = {
            saving = true
            message = null
            error = null
            scope.launch {
                try {
                    // Blank password fields are sent as null, so "   " becomes null. name and
                    // email are read at call time, when the coroutine first runs.
                    container.api.updateProfile(
                        name = name,
                        email = email,
                        currentPassword = currentPassword.ifBlank { null },
                        newPassword = newPassword.ifBlank { null },
                    )
                    // The password fields are cleared only after a successful update. On failure
                    // the typed values stay for another try.
                    message = "Profile updated"
                    currentPassword = ""
                    newPassword = ""
                } catch (e: Exception) {
                    // An exception whose message is null falls back to the generic text.
                    error = e.message ?: "Failed to update profile"
                } finally {
                    // Running in finally, this re-enables the button after success, failure or
                    // cancellation alike.
                    saving = false
                }
            }
        },
        enabled = canSave,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // While saving, the label shows "Saving…" and the button is disabled by canSave.
        Text(if (saving) "Saving…" else "Save")
    }
}

@Composable
fun DeviceListScreen(
    container: AppContainer,
    onSignedOut: () -> Unit = {},
    onBack: (() -> Unit)? = null,
) {
    // This state is local to the screen, unlike the profile state, so nothing outside reads it.
    var items by remember { mutableStateOf<List<DeviceInfo>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Each load clears the previous error first. On failure, items keeps the last successful list,
    // so old cards stay under the new error row.
    suspend fun load() {
        refreshing = true
        error = null
        try {
            items = container.api.devices()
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
                // The error becomes the first lazy item, and only while it is non-null.
                error?.let { msg ->
                    item {
                        Text(msg, modifier = Modifier.fillMaxWidth().padding(12.dp), color = androidx.compose.material3.MaterialTheme.colorScheme.error)
                    }
                }
                // Rows are keyed by id so they keep their identity across reloads. LazyColumn
                // requires these keys to be unique.
                items(items, key = { it.id }) { d ->
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                        colors = CardDefaults.cardColors(containerColor = androidx.compose.material3.MaterialTheme.colorScheme.surfaceVariant),
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // Only the first 12 characters of the id's string form are shown,
                            // followed by an ellipsis, so a 20-character id shows 12 of them.
                            Text("Device: ${d.id.toString().take(12)}…", style = androidx.compose.material3.MaterialTheme.typography.titleSmall)
                            d.clientType.let { Text("Platform: $it", style = androidx.compose.material3.MaterialTheme.typography.bodySmall) }
                            d.label.let { Text("Browser: $it", style = androidx.compose.material3.MaterialTheme.typography.bodySmall) }
                            // Only lastUsedAt is nullable here, and its line is left out when it
                            // is null. The platform and browser lines always render.
                            d.lastUsedAt?.let { Text("Last seen: $it", style = androidx.compose.material3.MaterialTheme.typography.bodySmall) }
                        }
                    }
                }
            }
        },
    )
}
