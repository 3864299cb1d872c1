/*
 * Immutable product record with unit price and active flag; taxable defaults to true when omitted.
 */
package com.valvinor.finances.nativeapp.data

data class ProductInfo(
    val id: Int,
    val name: String,
    val sku: String?,
    val unitPrice: Double,
    val description: String?,
    val isActive: Boolean,
    val taxable: Boolean = true,
)
