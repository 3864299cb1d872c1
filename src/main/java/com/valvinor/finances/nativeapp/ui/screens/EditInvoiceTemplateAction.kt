/*
 * Wraps an edit callback and one template into a no-argument function that passes that template's
 * id to the callback when invoked.
 */
package com.valvinor.finances.nativeapp.ui.screens

internal class EditInvoiceTemplateAction(
    private val onEdit: (Int) -> Unit,
    private val template: com.valvinor.finances.nativeapp.data.InvoiceTemplateInfo,
) : () -> Unit {
    override fun invoke() {
        onEdit(template.id)
    }
}
