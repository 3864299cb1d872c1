/*
 * Two Compose screens. A quick-access hub passes route strings to onNavigate and shows four extra
 * entries only to admin roles. A profile screen loads the current user once when it first appears,
 * shows the name and e-mail, and sends password changes. All profile state sits in remembered
 * Compose state. The refreshing and saving flags lock the inputs and the button while a request
 * runs, and the message and error texts report the outcome.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.valvinor.finances.nativeapp.data.AppContainer
import kotlinx.coroutines.launch

/**
 * Each button only hands its route string to onNavigate, so the caller decides what navigation
 * happens. The hub keeps no state, and its list is rebuilt from role on every recomposition.
 */
@Composable
fun SettingsHubScreen(
    role: String?,
    onNavigate: (String) -> Unit,
) {
    ScreenWithOptionalBack("Quick Access") {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Text(
                    text = "Quick Access",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(8.dp))
            }
            item {
                FloatingActionButton(
                    onClick = { onNavigate("reports") },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Reports")
                }
            }
            item {
                FloatingActionButton(
                    onClick = { onNavigate("fx-rates") },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Exchange Rates")
                }
            }
            item {
                FloatingActionButton(
                    onClick = { onNavigate("chat") },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Chat")
                }
            }
            // A null or unrecognised role fails isAdminRole, so such users see only the first
            // three buttons.
            if (isAdminRole(role)) {
                item {
                    FloatingActionButton(
                        onClick = { onNavigate("audit-logs") },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Audit Logs")
                    }
                }
                item {
                    FloatingActionButton(
                        onClick = { onNavigate("more/tenant-members") },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Workspace Members")
                    }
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
}

@Composable
fun ProfileScreen(
    container: AppContainer,
    onBack: (() -> Unit)? = null,
) {
    // The fields use remember rather than rememberSaveable, so they survive recomposition but not
    // a configuration change. After a change they come back empty until load runs again.
    var profileName by remember { mutableStateOf("") }
    var profileEmail by remember { mutableStateOf("") }
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Fetches the current user and fills in the name and e-mail fields.
    suspend fun load() {
        refreshing = true
        error = null
        // runCatching turns any exception from the API call into the onFailure branch, so a failed
        // load only sets error and the screen stays usable.
        runCatching { container.api.profile() }.onSuccess { user ->
            profileName = listOfNotNull(user.name)
                .joinToString(" ")
                .ifBlank { user.email.substringBefore("@") }
            profileEmail = user.email
        }.onFailure {
            error = it.message ?: "Failed to load profile"
        }
        // Runs after either outcome, because runCatching has already caught any failure.
        refreshing = false
    }

    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition. It is cancelled if the screen leaves composition.
    LaunchedEffect(Unit) {
        load()
    }

    ScreenWithOptionalBack("Profile", onBack) {
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Text(
                    text = "Profile",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
            }
            item {
                Text(
                    text = profileName,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            item {
                Text(
                    text = profileEmail,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                )
            }
            item {
                OutlinedTextField(
                    value = currentPassword,
                    onValueChange = { currentPassword = it },
                    label = { Text("Current password") },
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    enabled = !refreshing && !saving,
                )
            }
            item {
                OutlinedTextField(
                    value = newPassword,
                    onValueChange = { newPassword = it },
                    label = { Text("New password") },
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    enabled = !refreshing && !saving,
                )
            }
            item {
                Text("Update password", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            }
            item {
                TextButton(
                    onClick = {
                        if (saving) return@TextButton
                        error = null
                        message = null
                        saving = true
                        scope.launch {
                            // Fetches the profile again and sends its name and e-mail back
                            // unchanged, so only the password values differ. A blank field is sent
                            // as null. If either call throws, the onFailure branch handles it. The
                            // passwords are read when the coroutine runs, not when the button was
                            // tapped.
                            val result = runCatching { container.api.profile().let { container.api.updateProfile(it.name, it.email, currentPassword.ifBlank { null }, newPassword.ifBlank { null }) } }
                            result.onSuccess {
                                message = "Password updated"
                                // The fields are cleared only on success, so after a failure the
                                // user can correct them and retry.
                                currentPassword = ""
                                newPassword = ""
                            }.onFailure {
                                error = it.message ?: "Failed to update password"
                            }
                            // Reset after both outcomes, which re-enables the fields and the
                            // button.
                            saving = false
                        }
                    },
                    enabled = !refreshing && !saving,
                ) {
                    Text(if (saving) "Saving..." else "Update Password")
                }
            }
            // Message and error are separate items and could both show. Each save clears both
            // first, so after a save only the one matching its result remains.
            if (message != null) {
                item {
                    Text(message ?: "", color = MaterialTheme.colorScheme.primary)
                }
            }
            if (error != null) {
                item {
                    Text(error ?: "", color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}

/**
 * The role is compared case-insensitively against exactly two values. For example, "admin" and
 * "Role_Admin" pass, while "SUPERADMIN" and null fail.
 */
private fun isAdminRole(role: String?): Boolean {
    return role.equals("ADMIN", ignoreCase = true) || role.equals("ROLE_ADMIN", ignoreCase = true)
}
