/*
 * Reads the invoice template form states, turns them into API values, and creates a template when
 * templateId is null or updates that template otherwise. onDone runs only on success. Any
 * exception's message goes into errorState, and savingState is cleared in every case.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer

suspend fun saveInvoiceTemplate(
    templateId: Int?,
    container: AppContainer,
    onDone: () -> Unit,
    linesState: MutableState<List<com.valvinor.finances.nativeapp.data.InvoiceLineDraft>>,
    nameState: MutableState<String>,
    documentTitleState: MutableState<String>,
    numberingPrefixState: MutableState<String>,
    defaultDueDaysState: MutableState<String>,
    defaultPaymentTermsState: MutableState<String>,
    defaultTaxRateState: MutableState<String>,
    footerNotesState: MutableState<String>,
    selectedVendorIdState: MutableState<Int?>,
    errorState: MutableState<String?>,
    savingState: MutableState<Boolean>,
) {
    try {
        // Lines with an empty or whitespace-only description are dropped, so "  " is never sent.
        val validLines = linesState.value.filter { it.description.trim().isNotBlank() }
        val name = nameState.value.trim()
        // Blank text becomes null rather than an empty string, and other text is sent untrimmed.
        // Only the name is trimmed.
        val documentTitle = documentTitleState.value.takeIf { it.isNotBlank() }
        val numberingPrefix = numberingPrefixState.value.takeIf { it.isNotBlank() }
        // Input that is not an integer, such as "30d" or an empty field, becomes null instead of
        // failing. "30" becomes 30.
        val defaultDueDays = defaultDueDaysState.value.toIntOrNull()
        val defaultPaymentTerms = defaultPaymentTermsState.value.takeIf { it.isNotBlank() }
        // "7.5" parses to 7.5, but "7,5" becomes null.
        val defaultTaxRate = defaultTaxRateState.value.toDoubleOrNull()
        val footerNotes = footerNotesState.value.takeIf { it.isNotBlank() }
        val selectedVendorId = selectedVendorIdState.value
        if (templateId == null) {
            // A new template without lines sends no line list at all
            container.api.createInvoiceTemplate(
                name = name,
                documentTitle = documentTitle,
                numberingPrefix = numberingPrefix,
                defaultDueDays = defaultDueDays,
                defaultPaymentTerms = defaultPaymentTerms,
                defaultTaxRate = defaultTaxRate,
                footerNotes = footerNotes,
                vendorId = selectedVendorId,
                lines = validLines.takeIf { it.isNotEmpty() },
            )
        } else {
            // Unlike create, update always sends the filtered list, even when it is empty.
            container.api.updateInvoiceTemplate(
                templateId = templateId,
                name = name,
                documentTitle = documentTitle,
                numberingPrefix = numberingPrefix,
                defaultDueDays = defaultDueDays,
                defaultPaymentTerms = defaultPaymentTerms,
                defaultTaxRate = defaultTaxRate,
                footerNotes = footerNotes,
                vendorId = selectedVendorId,
                lines = validLines,
            )
        }
        // This is reached only if neither API call threw.
        onDone()
    } catch (exc: Exception) {
        errorState.value = exc.message
    } finally {
        // This runs on both success and failure, so the saving flag never stays set.
        savingState.value = false
    }
}
