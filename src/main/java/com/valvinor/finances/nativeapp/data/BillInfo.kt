/*
 * One bill with vendor, amount, status, category and period month; notes, transaction date and
 * both ids may be null, and the ids default to null.
 */
package com.valvinor.finances.nativeapp.data

data class BillInfo(
    val id: Int,
    val vendor: String,
    val descriptor: String,
    val amount: Double,
    val status: String,
    val categoryName: String,
    val periodMonth: String,
    val notes: String?,
    val txDate: String?,
    val categoryId: Int? = null,
    val vendorId: Int? = null,
)
