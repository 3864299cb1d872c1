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
    profileScreenLambda172(refreshing, true); profileScreenLambda166(error, null)
    // The finally block passes false to the refreshing state whether the call succeeds or throws.
    try {
        // Name and email are written only after profile() returns, so a failed call keeps whatever
        // the fields already held.
        val u = container.api.profile(); profileScreenLambda154(name, u.name); profileScreenLambda157(email, u.email)
    } catch (e: Exception) {
        // e.message can be null, so a failure may pass null here, the same value the reset above
        // passes.
        profileScreenLambda166(error, e.message)
    } finally { profileScreenLambda172(refreshing, false) }
}

/**
 * All state is passed in by the caller, so field values and flags persist across recompositions of
 * this list.
 */
@Composable
fun profileScreenLambda200(scope: CoroutineScope, container: AppContainer, refreshing: MutableState<Boolean>, error: MutableState<String?>, name: MutableState<String>, email: MutableState<String>, message: MutableState<String?>, currentPassword: MutableState<String>, newPassword: MutableState<String>, saving: MutableState<Boolean>)
{
    RefreshList(
        refreshing = profileScreenLambda171(refreshing),
        onRefresh = { scope.launch { profileScreenLoad(container, refreshing, error, name, email) } },
    ) { item { ErrorText(profileScreenLambda165(error)) }
        // The null check comes first so the !! on the second read does not throw.
        if (profileScreenLambda168(message) != null) { item { Text(profileScreenLambda168(message)!!) } }
            item { OutlinedTextField(value = profileScreenLambda153(name), onValueChange = { profileScreenLambda154(name, it) }, label = { Text("Nom") }, modifier = Modifier.fillMaxWidth(), singleLine = true) }
                item { OutlinedTextField(value = profileScreenLambda156(email), onValueChange = { profileScreenLambda157(email, it) }, label = { Text("Email") }, modifier = Modifier.fillMaxWidth(), singleLine = true) }
                    item { Spacer(Modifier.height(8.dp)) }
                        item { Text("Changer le mot de passe") }
                            // The current password is masked and kept on one line.
                            item { OutlinedTextField(value = profileScreenLambda159(currentPassword), onValueChange = { profileScreenLambda160(currentPassword, it) }, label = { Text("Mot de passe actuel") }, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(), singleLine = true) }
                                item { profileScreenLambda200Lambda199Lambda198Lambda193(newPassword) }
                                    item { profileScreenLambda200Lambda199Lambda198Lambda197(scope, container, saving, name, email, message, currentPassword, newPassword, error) } }
}

// Read and write accessors of the profile screen's state.
private fun profileScreenLambda153(name: MutableState<String>): String = name.value
private fun profileScreenLambda154(name: MutableState<String>, value: String) { name.value = value }
private fun profileScreenLambda156(email: MutableState<String>): String = email.value
private fun profileScreenLambda157(email: MutableState<String>, value: String) { email.value = value }
private fun profileScreenLambda159(currentPassword: MutableState<String>): String = currentPassword.value
private fun profileScreenLambda160(currentPassword: MutableState<String>, value: String) { currentPassword.value = value }
private fun profileScreenLambda165(error: MutableState<String?>): String? = error.value
private fun profileScreenLambda166(error: MutableState<String?>, value: String?) { error.value = value }
private fun profileScreenLambda168(message: MutableState<String?>): String? = message.value
private fun profileScreenLambda171(refreshing: MutableState<Boolean>): Boolean = refreshing.value
private fun profileScreenLambda172(refreshing: MutableState<Boolean>, value: Boolean) { refreshing.value = value }
