package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import com.valvinor.finances.nativeapp.data.AppContainer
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
        // failure.message can be null, so error may end up null even though the request failed.
        error.value = failure.message
    } finally {
        // Runs on success and on failure alike, so the refresh indicator cannot stay stuck on
        // after an exception.
        refreshing.value = false
    }
}

@Composable
private fun EntityBrandingContent(
    scope: CoroutineScope,
    container: AppContainer,
    onEntitiesChanged: (Any?, Any?) -> Unit,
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
        if (message != null) item { showMessageItem(messageDelegate) }
        // The form is emitted only once settings have loaded; until then only the error and
        // message rows appear.
        settings?.let { current ->
            item { headerLabel() }
            item { brandingHeader(current, settingsDelegate) }
            item { brandingDetails(current, settingsDelegate) }
            item { brandingLogo(current, settingsDelegate) }
            item { detailsLabel() }
            // Each pair is a settings field key and its on-screen label, giving one list item per
            // entry in this order.
            listOf(
                "invoiceLegalName" to "Legal name",
                "invoiceEmail" to "Email",
                "invoicePhone" to "Phone",
                "invoiceWebsite" to "Website",
                "invoiceAddressLine1" to "Address line 1",
                "invoiceAddressLine2" to "Address line 2",
                "invoiceCity" to "City",
                "invoiceRegion" to "State/region",
                "invoicePostalCode" to "Postal code",
                "invoiceCountry" to "Country",
                "invoicePaymentInstructions" to "Payment instructions",
                "invoiceReminderDays" to "Reminder days"
            ).forEach { (field, label) -> item { invoiceField(field, current, settingsDelegate, label) } }
            item { invoiceLabel() }
            item { brandingDivider(current, settingsDelegate) }
            item { brandingAddress(current, settingsDelegate) }
            item { brandingContact(current, settingsDelegate) }
            item { brandingPayment(current, settingsDelegate) }
            item { brandingTaxes(current, settingsDelegate) }
            item { brandingTerms(current, settingsDelegate) }
            item { brandingFooter(current, settingsDelegate) }
            item { brandingNotes(current, settingsDelegate) }
            item { brandingReminders(current, settingsDelegate) }
            item { brandingPreview(current, settingsDelegate) }
            item { footerLabel() }
            item { brandingExtras(current, settingsDelegate) }
            item { brandingButtons(current, settingsDelegate) }
            item {
                brandingSave(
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
