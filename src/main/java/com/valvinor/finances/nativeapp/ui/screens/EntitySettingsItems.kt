/*
 * Builds the rows of a settings editor in a lazy list from an EntitySettings snapshot, and stores
 * each edit back into a shared MutableState. Each of the top three fields copies the latest stored
 * settings with one property replaced and then writes that copy. Invoice fields pass their string
 * key and new text to brandingInvoiceFieldChanged. When the snapshot is null, only the message row
 * can appear.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.EntitySettings

// Items of the branding-settings screen: the status message, the text fields for
// the name, type and colour, and the invoice fields. Helpers declared elsewhere
// in this file:
//
// internal fun readSettings(settingsState: MutableState<EntitySettings?>): EntitySettings?
// internal fun writeSettings(settingsState: MutableState<EntitySettings?>, settings: EntitySettings)
// private fun readMessage(messageState: MutableState<String?>): String?
// Invoice fields change through brandingInvoiceFieldChanged (BrandingMailFields.kt).
internal fun LazyListScope.entitySettingsItems(
    s: EntitySettings?,
    message: MutableState<String?>,
    settingsState: MutableState<EntitySettings?>,
) {
    // The message row is added only while the message state holds a non-null string, so clearing
    // the state to null removes the row.
    if (readMessage(message) != null) {
        item { Text(readMessage(message)!!) }
    }
    // With null settings no field rows are emitted, so an unloaded screen shows at most the
    // message.
    if (s != null) {
        item {
            // The copy starts from the current state rather than from s, so an edit to another
            // field that is not yet recomposed survives. For example, if the state already has
            // type "business" and s still has "personal", typing a name keeps "business". The
            // value s is used only while the state is null.
            OutlinedTextField(
                value = s.name,
                onValueChange = { v -> writeSettings(settingsState, (readSettings(settingsState) ?: s).copy(name = v)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Business name") },
            )
        }
        // Type and colour follow the same read-copy-write pattern as the name.
        item {
            OutlinedTextField(
                value = s.type,
                onValueChange = { v -> writeSettings(settingsState, (readSettings(settingsState) ?: s).copy(type = v)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Entity type (personal / business)") },
            )
        }
        item {
            OutlinedTextField(
                value = s.color,
                onValueChange = { v -> writeSettings(settingsState, (readSettings(settingsState) ?: s).copy(color = v)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Brand colour (hex, e.g. #D6805A)") },
            )
        }

        // One text field per invoice setting: (field key, label)
        listOf(
            "invoiceLegalName" to "Legal business name",
            "invoiceEmail" to "Billing email",
            "invoicePhone" to "Phone number",
            "invoiceAddressLine1" to "Address line 1",
            "invoiceAddressLine2" to "Address line 2",
            "invoiceCity" to "City",
            "invoicePostalCode" to "Postal code",
            "invoiceRegion" to "State / region",
            "invoiceCountry" to "Country",
            "invoiceWebsite" to "Website",
            "invoicePaymentInstructions" to "Payment instructions",
            "invoiceReminderDays" to "Default reminder days",
        ).forEach { (field, label) ->
            item {
                // Empty text is shown for a null invoice property. invoiceReminderDays has no
                // fallback because it must already be a non-null String for this when to yield
                // text. A key that is not in the list falls to the empty string.
                val value = when (field) {
                    "invoiceLegalName" -> s.invoiceLegalName ?: ""
                    "invoiceEmail" -> s.invoiceEmail ?: ""
                    "invoicePhone" -> s.invoicePhone ?: ""
                    "invoiceAddressLine1" -> s.invoiceAddressLine1 ?: ""
                    "invoiceAddressLine2" -> s.invoiceAddressLine2 ?: ""
                    "invoiceCity" -> s.invoiceCity ?: ""
                    "invoicePostalCode" -> s.invoicePostalCode ?: ""
                    "invoiceRegion" -> s.invoiceRegion ?: ""
                    "invoiceCountry" -> s.invoiceCountry ?: ""
                    "invoiceWebsite" -> s.invoiceWebsite ?: ""
                    "invoicePaymentInstructions" -> s.invoicePaymentInstructions ?: ""
                    "invoiceReminderDays" -> s.invoiceReminderDays
                    else -> ""
                }
                // Edits are routed by the same string key through updateField, so a key must match
                // in the list, in this when, and in brandingInvoiceFieldChanged.
                OutlinedTextField(
                    value = value,
                    onValueChange = { v -> brandingInvoiceFieldChanged(field, settingsState, v) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(label) },
                )
            }
        }
    }
}

internal fun readSettings(settingsState: MutableState<EntitySettings?>): EntitySettings? = settingsState.value

internal fun writeSettings(settingsState: MutableState<EntitySettings?>, settings: EntitySettings) {
    // Assigning a Compose MutableState value makes every composable that reads it recompose with
    // the new settings.
    settingsState.value = settings
}

/**
 * This helper only reads the value, so changing the message is left to whoever owns the state.
 */
private fun readMessage(messageState: MutableState<String?>): String? = messageState.value
