/*
 * Edits from branding text fields become new immutable EntitySettings copies written into a
 * MutableState shared with the caller. brandingInvoiceFieldChanged picks the changed property by a
 * string key. Each composable renders one OutlinedTextField from the snapshot s and, on change,
 * copies the state's current value with one property replaced.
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

// Change handlers and lazy list items for the branding fields of the entity
// settings screen, which write edits back into the shared settings state.
internal fun brandingInvoiceFieldChanged(
    field: String,
    settings: MutableState<EntitySettings?>,
    v: String,
) {
    // While the state is null, the edit is dropped. An unrecognised key falls to else, which
    // writes the same object back unchanged.
    val cur = settings.value ?: return
    // Optional text properties store null when the input is blank, so "  " for invoiceCity clears
    // it. invoiceReminderDays keeps the raw text, blank included.
    settings.value =
        when (field) {
            "invoiceLegalName" -> cur.copy(invoiceLegalName = v.ifBlank { null })
            "invoiceEmail" -> cur.copy(invoiceEmail = v.ifBlank { null })
            "invoicePhone" -> cur.copy(invoicePhone = v.ifBlank { null })
            "invoiceCity" -> cur.copy(invoiceCity = v.ifBlank { null })
            "invoicePostalCode" -> cur.copy(invoicePostalCode = v.ifBlank { null })
            "invoicePaymentInstructions" -> cur.copy(invoicePaymentInstructions = v.ifBlank { null })
            "invoiceRegion" -> cur.copy(invoiceRegion = v.ifBlank { null })
            "invoiceReminderDays" -> cur.copy(invoiceReminderDays = v)
            "invoiceAddressLine1" -> cur.copy(invoiceAddressLine1 = v.ifBlank { null })
            "invoiceAddressLine2" -> cur.copy(invoiceAddressLine2 = v.ifBlank { null })
            "invoiceCountry" -> cur.copy(invoiceCountry = v.ifBlank { null })
            "invoiceWebsite" -> cur.copy(invoiceWebsite = v.ifBlank { null })
            else -> cur
        }
}

// --- Entity branding ---
@Composable
private fun brandingFieldLabel(label: String) {
    Text(text = label)
}

@Composable
fun LazyItemScope.brandingMailTransportField(
    s: EntitySettings,
    settings: MutableState<EntitySettings?>,
) {
    // remember(s) recreates the handler only when the snapshot s changes. Unlike
    // brandingInvoiceFieldChanged, a null state does not drop the edit, because s serves as the
    // base copy.
    OutlinedTextField(
        value = s.mailTransport,
        onValueChange =
            remember(s) {
                { v: String ->
                    settings.value = (settings.value ?: s).copy(mailTransport = v)
                }
            },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Mail transport") },
    )
}

@Composable
fun LazyItemScope.brandingMailFromNameField(
    s: EntitySettings,
    settings: MutableState<EntitySettings?>,
) {
    // A null mailFromName shows as an empty field, and clearing the field stores null again.
    OutlinedTextField(
        value = s.mailFromName ?: "",
        onValueChange =
            remember(s) {
                { v: String ->
                    val cur = settings.value ?: s
                    settings.value = cur.copy(mailFromName = v.ifBlank { null })
                }
            },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("From name") },
    )
}

@Composable
fun LazyItemScope.brandingMailSmtpHostField(
    s: EntitySettings,
    settings: MutableState<EntitySettings?>,
) {
    OutlinedTextField(
        value = s.mailSmtpHost ?: "",
        onValueChange =
            remember(s) {
                { v: String ->
                    val cur = settings.value ?: s
                    settings.value = cur.copy(mailSmtpHost = v.ifBlank { null })
                }
            },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("SMTP host") },
    )
}

@Composable
fun LazyItemScope.brandingMailSmtpPortField(
    s: EntitySettings,
    settings: MutableState<EntitySettings?>,
) {
    // The port is an Int, so the field always shows a number and can never display an empty or
    // partly typed value.
    OutlinedTextField(
        value = s.mailSmtpPort.toString(),
        onValueChange =
            remember(s) {
                { v: String ->
                    val cur = settings.value ?: s
                    // Text that does not parse as an Int falls back to 587. This covers an empty
                    // field, "58a", and "9999999999", which overflows Int.
                    settings.value =
                        cur.copy(mailSmtpPort = v.toIntOrNull() ?: 587)
                }
            },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("SMTP port") },
    )
}
