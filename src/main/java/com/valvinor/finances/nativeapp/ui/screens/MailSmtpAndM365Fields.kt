/*
 * Renders one full-width text field per mail setting, each bound to one property of
 * EntitySettings. Every field displays the value from the snapshot s, but it writes edits into
 * settingsDelegate. Each write copies the delegate's current value, or s when the delegate holds
 * null, and changes only its own property, so edits across fields add up in one draft. Plain text
 * settings turn blank input into null, while password and secret drafts are kept exactly as typed.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.EntitySettings

// SMTP and Microsoft 365 mail text fields of the entity branding screen.

@Composable
internal fun LazyItemScope.mailSmtpUserField(
    s: EntitySettings,
    settingsDelegate: MutableState<EntitySettings?>,
) {
    // A null username shows as an empty field; typed text appears only once the caller recomposes
    // with the updated settings as s.
    val stateSmtpUser = s.mailSmtpUser ?: ""
    // Keyed on s, so the handler is rebuilt with the new fallback snapshot whenever the caller
    // passes different settings.
    val onChangeSmtpUser = remember(s) {
        { v: String ->
            val b = settingsDelegate.value ?: s
            // Blank or whitespace-only input such as "  " is saved as null, so clearing the field
            // removes the username instead of storing an empty string.
            settingsDelegate.value = b.copy(mailSmtpUser = v.ifBlank { null })
            Unit
        }
    }
    OutlinedTextField(
        value = stateSmtpUser,
        onValueChange = onChangeSmtpUser,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("SMTP username (often same as sender)") },
    )
}

@Composable
internal fun LazyItemScope.mailSmtpPassField(s: EntitySettings, settingsDelegate: MutableState<EntitySettings?>) {
    val stateSmtpPass = s.mailSmtpPassDraft
    // Unlike the text settings, the draft is stored verbatim, so an empty draft stays an empty
    // string rather than null.
    val onChangeSmtpPass = remember(s) {
        { v: String ->
            settingsDelegate.value = (settingsDelegate.value ?: s).copy(mailSmtpPassDraft = v)
        }
    }
    // The label depends on hasSmtpPassword, which this handler never changes, so it reflects the
    // saved state rather than what is typed.
    OutlinedTextField(
        value = stateSmtpPass,
        onValueChange = onChangeSmtpPass,
        modifier = Modifier.fillMaxWidth(),
        label = {
            Text(
                if (s.hasSmtpPassword) "SMTP password (set · leave blank to keep)" else "SMTP password",
            )
        },
    )
}

@Composable
internal fun LazyItemScope.mailM365TenantIdField(
    s: EntitySettings,
    settingsDelegate: MutableState<EntitySettings?>,
) {
    // Same mapping as the username: null shows as empty and blank input is saved as null.
    val stateM365Tenant = s.mailM365TenantId ?: ""
    val onChangeM365Tenant = remember(s) {
        { v: String ->
            val b = settingsDelegate.value ?: s
            settingsDelegate.value = b.copy(mailM365TenantId = v.ifBlank { null })
            Unit
        }
    }
    OutlinedTextField(
        value = stateM365Tenant,
        onValueChange = onChangeM365Tenant,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Azure AD tenant ID") },
    )
}

@Composable
internal fun LazyItemScope.mailM365ClientIdField(
    s: EntitySettings,
    settingsDelegate: MutableState<EntitySettings?>,
) {
    val stateM365Client = s.mailM365ClientId ?: ""
    val onChangeM365Client = remember(s) {
        { v: String ->
            val b = settingsDelegate.value ?: s
            settingsDelegate.value = b.copy(mailM365ClientId = v.ifBlank { null })
            Unit
        }
    }
    OutlinedTextField(
        value = stateM365Client,
        onValueChange = onChangeM365Client,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Application (client) ID") },
    )
}

@Composable
internal fun LazyItemScope.mailM365SenderField(
    s: EntitySettings,
    settingsDelegate: MutableState<EntitySettings?>,
) {
    val stateM365Sender = s.mailM365Sender ?: ""
    val onChangeM365Sender = remember(s) {
        { v: String ->
            val b = settingsDelegate.value ?: s
            settingsDelegate.value = b.copy(mailM365Sender = v.ifBlank { null })
            Unit
        }
    }
    OutlinedTextField(
        value = stateM365Sender,
        onValueChange = onChangeM365Sender,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Sender email (user to send as)") },
    )
}

@Composable
internal fun LazyItemScope.mailM365ClientSecretField(
    s: EntitySettings,
    settingsDelegate: MutableState<EntitySettings?>,
) {
    val stateM365Secret = s.mailM365ClientSecretDraft
    // Stored verbatim, like the SMTP password draft; the label below depends on
    // hasM365ClientSecret, not on this draft.
    val onChangeM365Secret = remember(s) {
        { v: String ->
            settingsDelegate.value = (settingsDelegate.value ?: s).copy(mailM365ClientSecretDraft = v)
        }
    }
    OutlinedTextField(
        value = stateM365Secret,
        onValueChange = onChangeM365Secret,
        modifier = Modifier.fillMaxWidth(),
        label = {
            Text(
                if (s.hasM365ClientSecret) "Client secret (set · leave blank to keep)" else "Client secret",
            )
        },
    )
}
