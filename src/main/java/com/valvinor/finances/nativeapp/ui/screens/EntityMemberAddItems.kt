package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Item builders of the entity member add form: the error and message lines,
// the email and display name fields, the admin toggle and the submit button.
// Members used here but declared elsewhere in this file:
//   fun readEmail(email: MutableState<String>): String
//   private fun setEmail(email: MutableState<String>, value: String)
//   fun readDisplayName(displayName: MutableState<String>): String
//   private fun setDisplayName(displayName: MutableState<String>, value: String)
//   fun readIsAdmin(isAdmin: MutableState<Boolean>): Boolean
//   private fun setIsAdmin(isAdmin: MutableState<Boolean>, value: Boolean)
//   private fun readError(error: MutableState<String?>): String?
//   private fun readMessage(message: MutableState<String?>): String?
//   private fun readSaving(saving: MutableState<Boolean>): Boolean
@Composable
internal fun LazyItemScope.entityMemberErrorItem(error: MutableState<String?>) {
    ErrorText(readError(error))
}

@Composable
internal fun LazyItemScope.entityMemberMessageItem(message: MutableState<String?>) {
    // Only emit this item while a message is set; a null message throws here.
    Text(readMessage(message)!!)
}

@Composable
internal fun LazyItemScope.entityMemberEmailItem(email: MutableState<String>) {
    OutlinedTextField(value = readEmail(email), {
        setEmail(email, it)
    }, Modifier.fillMaxWidth(), label = { Text("Member email") })
}

@Composable
internal fun LazyItemScope.entityMemberDisplayNameItem(displayName: MutableState<String>) {
    OutlinedTextField(value = readDisplayName(displayName), {
        setDisplayName(displayName, it)
    }, Modifier.fillMaxWidth(), label = { Text("Display name") })
}

@Composable
internal fun LazyItemScope.entityMemberAdminItem(isAdmin: MutableState<Boolean>) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(readIsAdmin(isAdmin), {
            setIsAdmin(isAdmin, it)
        })
        Text("Entity admin")
    }
}

@Composable
internal fun LazyItemScope.entityMemberSubmitItem(
    scope: CoroutineScope,
    container: AppContainer,
    onDone: () -> Unit,
    saving: MutableState<Boolean>,
    email: MutableState<String>,
    displayName: MutableState<String>,
    isAdmin: MutableState<Boolean>,
    message: MutableState<String?>,
    error: MutableState<String?>,
) {
    // The button stays disabled while saving or while the email is empty or whitespace only.
    Button({
        // Saving is set before the coroutine starts, so the button disables at once and a second
        // tap cannot launch a duplicate add.
        saving.value = true
        scope.launch {
            try {
                // The email is sent trimmed, and a blank display name is sent as null rather than
                // an empty string.
                container.api.addEntityMember(
                    email = readEmail(email).trim(),
                    displayName = readDisplayName(displayName).ifBlank { null },
                    isAdmin = readIsAdmin(isAdmin),
                )
                message.value = "Member added."
                // The 450 ms pause keeps "Member added." visible before onDone moves away.
                kotlinx.coroutines.delay(450)
                onDone()
            } catch (e: Exception) {
                // The failure's message becomes the error text; finally still clears saving.
                error.value = e.message
            } finally {
                // This runs on success and on failure, so the button always re-enables.
                saving.value = false
            }
        }
    }, Modifier.fillMaxWidth(), enabled = !readSaving(saving) && readEmail(email).isNotBlank()) {
        Text(if (readSaving(saving)) "Adding…" else "Add member")
    }
}

fun readEmail(email: MutableState<String>): String = email.value

private fun setEmail(email: MutableState<String>, value: String) {
    email.value = value
}

fun readDisplayName(displayName: MutableState<String>): String = displayName.value

private fun setDisplayName(displayName: MutableState<String>, value: String) {
    displayName.value = value
}

fun readIsAdmin(isAdmin: MutableState<Boolean>): Boolean = isAdmin.value

private fun setIsAdmin(isAdmin: MutableState<Boolean>, value: Boolean) {
    isAdmin.value = value
}

private fun readError(error: MutableState<String?>): String? = error.value

private fun readMessage(message: MutableState<String?>): String? = message.value

private fun readSaving(saving: MutableState<Boolean>): Boolean = saving.value
