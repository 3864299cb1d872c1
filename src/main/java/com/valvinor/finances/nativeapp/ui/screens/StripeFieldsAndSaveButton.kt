/*
 * Builds the Stripe secret-key and webhook-secret text fields and the Save button for an entity's
 * settings screen, all driven by Compose MutableState holders supplied by the caller. Each
 * keystroke writes a copied EntitySettings with the new draft into settingsState. Pressing Save
 * marks savingState, clears the message and launches saveEntityBrandingSettings in the given scope
 * with the same states. While savingState is true the button is disabled and reads "Saving…".
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.EntityInfo
import com.valvinor.finances.nativeapp.data.EntitySettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows a different label when an M365 client secret is already stored.
 */
@Composable
private fun m365SecretLabel(
    s: EntitySettings,
) {
    Text(if (s.hasM365ClientSecret) "M365 client secret (set · leave blank to keep)" else "M365 client secret")
}

private fun updateStripeSecretKey(
    s: EntitySettings,
    settingsState: MutableState<EntitySettings?>,
    v: String,
) {
    // Falls back to the composition-time snapshot s only when the state holds null; reading the
    // live state otherwise keeps edits to other fields that happened after s was captured.
    val current = readSettings(settingsState) ?: s
    writeSettings(settingsState, current.copy(stripeSecretKeyDraft = v))
}

@Composable
private fun stripeSecretKeyLabel(
    s: EntitySettings,
) {
    Text(if (s.hasStripeSecret) "Secret key (set · leave blank to keep)" else "Secret key")
}

@Composable
internal fun LazyItemScope.stripeSecretKeyField(
    s: EntitySettings,
    settingsState: MutableState<EntitySettings?>,
) {
    // The field shows the draft from s, and each change goes through updateStripeSecretKey into
    // settingsState.
    OutlinedTextField(
        value = s.stripeSecretKeyDraft,
        onValueChange = { v -> updateStripeSecretKey(s, settingsState, v) },
        label = { stripeSecretKeyLabel(s) },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
internal fun LazyItemScope.stripeWebhookSecretField(
    s: EntitySettings,
    settingsState: MutableState<EntitySettings?>,
) {
    // Works like the secret-key field, but the state update is written inline and touches only
    // stripeWebhookSecretDraft.
    OutlinedTextField(
        value = s.stripeWebhookSecretDraft,
        onValueChange = { v ->
            val current = readSettings(settingsState) ?: s
            writeSettings(settingsState, current.copy(stripeWebhookSecretDraft = v))
        },
        label = { stripeWebhookSecretLabel(s) },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun stripeWebhookSecretLabel(
    s: EntitySettings,
) {
    Text(if (s.hasStripeWebhookSecret) "Webhook secret (set · leave blank to keep)" else "Webhook secret")
}

private fun saveEntitySettingsClick(
    scope: CoroutineScope,
    savingState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    container: AppContainer,
    s: EntitySettings,
    onEntitiesChanged: suspend (List<EntityInfo>) -> Unit,
    refreshingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    settingsState: MutableState<EntitySettings?>,
) {
    // Both writes happen before the coroutine starts, so the button is disabled on the next
    // recomposition and an earlier message disappears at once.
    savingState.value = true
    writeMessage(messageState, null)
    // The s saved here is the snapshot captured when the button was composed, and savingState is
    // handed to the save call along with the other states.
    scope.launch {
        saveEntityBrandingSettings(
            container,
            s,
            onEntitiesChanged,
            messageState,
            refreshingState,
            errorState,
            settingsState,
            savingState,
        )
    }
}

@Composable
private fun RowScope.saveButtonText(
    savingState: MutableState<Boolean>,
) {
    Text(if (isSaving(savingState)) "Saving…" else "Save")
}

@Composable
internal fun LazyItemScope.saveEntityButton(
    s: EntitySettings,
    scope: CoroutineScope,
    container: AppContainer,
    onEntitiesChanged: suspend (List<EntityInfo>) -> Unit,
    savingState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    refreshingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    settingsState: MutableState<EntitySettings?>,
) {
    // Enabled only when no save is running and the name has a non-whitespace character, so a name
    // of "  " keeps it disabled.
    Button(
        onClick = {
            saveEntitySettingsClick(
                scope = scope,
                savingState = savingState,
                messageState = messageState,
                container = container,
                s = s,
                onEntitiesChanged = onEntitiesChanged,
                refreshingState = refreshingState,
                errorState = errorState,
                settingsState = settingsState,
            )
        },
        enabled = !isSaving(savingState) && s.name.isNotBlank(),
        modifier = Modifier.fillMaxWidth(),
    ) {
        saveButtonText(savingState)
    }
}

/**
 * Because this reads state.value inside composition, Compose recomposes the button and its label
 * whenever savingState changes.
 */
private fun isSaving(savingState: MutableState<Boolean>): Boolean = savingState.value

/**
 * Passing null clears the message, as the click handler does before each save.
 */
private fun writeMessage(messageState: MutableState<String?>, message: String?) {
    messageState.value = message
}
