/*
 * One bill row with vendor, amount, period month and months-late count.
 */
package com.valvinor.finances.nativeapp.data

data class AgingBillRow(
    val id: Int,
    val vendor: String,
    val descriptor: String,
    val amount: Double,
    val periodMonth: String,
    val monthsLate: Int,
)
