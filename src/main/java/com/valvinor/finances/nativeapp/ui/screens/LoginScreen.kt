/*
 * Sends the typed email and password to a caller-supplied suspend sign-in function, run on a
 * coroutine tied to this composition. One busy flag keeps attempts from overlapping: it is set
 * before the launch, disables the button and changes its label, and is cleared when the attempt
 * ends. Errors from the call become the message line, while cancellation passes through.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Email and password sign-in. [onLogin] throws on failure; its message is shown under the button.
 * On success the session turns SignedIn and CopperNav replaces this screen.
 */
@Composable
fun LoginScreen(onLogin: suspend (String, String) -> Unit) {
    // rememberSaveable keeps the email across activity recreation; the password, busy flag and
    // error use plain remember and start over.
    var email by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // The busy check and setting busy before launching stop a second quick tap, made before
    // recomposition disables the button, from starting a second attempt.
    val signIn: () -> Unit = {
        if (!busy) {
            busy = true
            error = null
            scope.launch {
                try {
                    onLogin(email.trim(), password)
                } catch (e: CancellationException) {
                    // CancellationException is an Exception, so without this rethrow the next
                    // catch would swallow cancellation and show it as a sign-in error.
                    throw e
                } catch (e: Exception) {
                    // An exception with a null message still shows a fixed fallback text.
                    error = e.message ?: "Sign-in failed"
                } finally {
                    // Runs on success, failure and cancellation, so the button is re-enabled after
                    // any outcome.
                    busy = false
                }
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Copper", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier.fillMaxWidth().testTag("login_email"),
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth().testTag("login_password"),
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        Button(
            onClick = signIn,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().testTag("login_submit"),
        ) {
            // While busy the button is disabled, so this label is the only sign that an attempt is
            // running.
            Text(if (busy) "Signing in…" else "Sign in")
        }
        ErrorText(error)
    }
}
