package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.EntityInfo
import com.valvinor.finances.nativeapp.data.EntitySettings
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Reloads the entity settings, keeping the refreshing flag set while the request runs.
internal suspend fun loadEntityBrandingBlock(
    container: AppContainer,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    settings: MutableState<EntitySettings?>
) {
    refreshing.value = true
    // A stale error from an earlier attempt is cleared before the new request starts.
    error.value = null
    try {
        // settings is replaced only on success, so after a failed reload the previously loaded
        // form stays on screen next to the error.
        settings.value = container.api.entitySettings()
    } catch (failure: Exception) {
        // failure.message can be null; a generic text then still shows that the request failed.
        error.value = failure.message ?: "Failed to load settings"
    } finally {
        // Runs on success and on failure alike, so the refresh indicator cannot stay stuck on
        // after an exception.
        refreshing.value = false
    }
}

@Composable
internal fun EntityBrandingContent(
    scope: CoroutineScope,
    container: AppContainer,
    onEntitiesChanged: suspend (List<EntityInfo>) -> Unit,
    refreshingDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
    settingsDelegate: MutableState<EntitySettings?>,
    messageDelegate: MutableState<String?>,
    savingDelegate: MutableState<Boolean>
) {
    // The values are read through the delegates so this composable recomposes when they change,
    // while the MutableState objects themselves are passed down for children to write.
    val refreshing by refreshingDelegate
    val error by errorDelegate
    val settings by settingsDelegate
    val message by messageDelegate
    RefreshList(
        refreshing = refreshing,
        onRefresh = { scope.launch { loadEntityBrandingBlock(container, refreshingDelegate, errorDelegate, settingsDelegate) } }
    ) {
        item { ErrorText(error) }
        // The message, then (once settings have loaded) the name, type, colour and invoice fields.
        entitySettingsItems(settings, messageDelegate, settingsDelegate)
        // The mail, Microsoft 365 and Stripe fields and the Save button are emitted only once
        // settings have loaded; until then only the error and message rows appear.
        settings?.let { current ->
            item { brandingMailTransportField(current, settingsDelegate) }
            item { brandingMailFromNameField(current, settingsDelegate) }
            item { brandingMailSmtpHostField(current, settingsDelegate) }
            item { brandingMailSmtpPortField(current, settingsDelegate) }
            item { mailSmtpUserField(current, settingsDelegate) }
            item { mailSmtpPassField(current, settingsDelegate) }
            item { mailM365TenantIdField(current, settingsDelegate) }
            item { mailM365ClientIdField(current, settingsDelegate) }
            item { mailM365SenderField(current, settingsDelegate) }
            item { mailM365ClientSecretField(current, settingsDelegate) }
            item { stripeSecretKeyField(current, settingsDelegate) }
            item { stripeWebhookSecretField(current, settingsDelegate) }
            item {
                saveEntityButton(
                    current,
                    scope,
                    container,
                    onEntitiesChanged,
                    savingDelegate,
                    messageDelegate,
                    refreshingDelegate,
                    errorDelegate,
                    settingsDelegate
                )
            }
        }
    }
}
