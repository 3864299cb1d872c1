/*
 * Holds one saved invoice line with quantity, unit price and total; itemId defaults null,
 * discounts 0.0, taxable true.
 */
package com.valvinor.finances.nativeapp.data

data class InvoiceLineInfo(
    val id: Int,
    val description: String,
    val quantity: Double,
    val unitPrice: Double,
    val lineTotal: Double,
    val itemId: Int? = null,
    val discountPercent: Double = 0.0,
    val discountAmount: Double = 0.0,
    val taxable: Boolean = true,
)
