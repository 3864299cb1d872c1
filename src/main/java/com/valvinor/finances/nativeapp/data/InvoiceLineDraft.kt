/*
 * Mutable editable line whose quantity and price stay strings; taxable defaults true.
 */
package com.valvinor.finances.nativeapp.data

data class InvoiceLineDraft(
    var itemId: Int?,
    var description: String,
    var qty: String,
    var price: String,
    var taxable: Boolean = true,
)
