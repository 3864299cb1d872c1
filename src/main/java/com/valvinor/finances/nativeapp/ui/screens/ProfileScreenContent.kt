/*
 * Shows the user's profile as a refreshable list and loads it from the API into state owned by the
 * caller. Every value sits in a MutableState holder passed in, so the composable,
 * profileScreenLoad and the private accessors all read and write the same values. A pull to
 * refresh launches profileScreenLoad in the caller's scope, which sets the refreshing flag on for
 * the duration of the API call. Saving is handed to ProfileSaveButton with those same holders.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Fetches the user's profile into the name and email fields; a failure is shown through the error state.
internal suspend fun profileScreenLoad(
    container: AppContainer,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    name: MutableState<String>,
    email: MutableState<String>,
) {
    // Clearing the old error before the call hides a stale message during the reload. The finally
    // block resets refreshing whether the call succeeds or throws.
    setProfileRefreshing(refreshing, true); setProfileError(error, null)
    try {
        // Name and email are written only after profile() returns, so a failed call leaves the
        // fields unchanged.
        val u = container.api.profile(); setProfileName(name, u.name); setProfileEmail(email, u.email)
    } catch (e: Exception) {
        // If the exception has no message, error is set back to null.
        setProfileError(error, e.message)
    } finally { setProfileRefreshing(refreshing, false) }
}

/**
 * Holds no state of its own: every field reads from and writes to the caller's holders, so edits
 * last only as long as the caller keeps them.
 */
@Composable
fun ProfileScreenContent(scope: CoroutineScope, container: AppContainer, refreshing: MutableState<Boolean>, error: MutableState<String?>, name: MutableState<String>, email: MutableState<String>, message: MutableState<String?>, currentPassword: MutableState<String>, newPassword: MutableState<String>, saving: MutableState<Boolean>)
{
    // Each pull launches a new load in the given scope, even while another is running. A load is
    // cancelled along with that scope.
    RefreshList(
        refreshing = isProfileRefreshing(refreshing),
        onRefresh = { scope.launch { profileScreenLoad(container, refreshing, error, name, email) } },
    ) { item { ErrorText(readProfileError(error)) }
        // The item appears only when message is non-null. The !! inside it relies on the second
        // read still being non-null.
        if (readProfileMessage(message) != null) { item { Text(readProfileMessage(message)!!) } }
            item { OutlinedTextField(value = readProfileName(name), onValueChange = { setProfileName(name, it) }, label = { Text("Nom") }, modifier = Modifier.fillMaxWidth(), singleLine = true) }
                item { OutlinedTextField(value = readProfileEmail(email), onValueChange = { setProfileEmail(email, it) }, label = { Text("Email") }, modifier = Modifier.fillMaxWidth(), singleLine = true) }
                    item { Spacer(Modifier.height(8.dp)) }
                        item { Text("Changer le mot de passe") }
                            // PasswordVisualTransformation only masks the display; the plain text
                            // stays in currentPassword.
                            item { OutlinedTextField(value = readProfileCurrentPassword(currentPassword), onValueChange = { setProfileCurrentPassword(currentPassword, it) }, label = { Text("Mot de passe actuel") }, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(), singleLine = true) }
                                item { ProfileNewPasswordField(newPassword) }
                                    // The button gets the same name, email and password holders
                                    // that these fields edit.
                                    item { ProfileSaveButton(scope, container, saving, name, email, message, currentPassword, newPassword, error) } }
}

// Read and write accessors of the profile screen's state.
private fun readProfileName(name: MutableState<String>): String = name.value
private fun setProfileName(name: MutableState<String>, value: String) { name.value = value }
private fun readProfileEmail(email: MutableState<String>): String = email.value
private fun setProfileEmail(email: MutableState<String>, value: String) { email.value = value }
private fun readProfileCurrentPassword(currentPassword: MutableState<String>): String = currentPassword.value
private fun setProfileCurrentPassword(currentPassword: MutableState<String>, value: String) { currentPassword.value = value }
private fun readProfileError(error: MutableState<String?>): String? = error.value
private fun setProfileError(error: MutableState<String?>, value: String?) { error.value = value }
private fun readProfileMessage(message: MutableState<String?>): String? = message.value
/**
 * Only profileScreenLoad writes refreshing in this file; RefreshList reads it to show its
 * indicator.
 */
private fun isProfileRefreshing(refreshing: MutableState<Boolean>): Boolean = refreshing.value
private fun setProfileRefreshing(refreshing: MutableState<Boolean>, value: Boolean) { refreshing.value = value }
