/*
 * Holds one template line: description, quantity, unit price and an optional item id.
 */
package com.valvinor.finances.nativeapp.data

data class InvoiceTemplateLineInfo(
    val id: Int,
    val itemId: Int?,
    val description: String,
    val quantity: Double,
    val unitPrice: Double
)
