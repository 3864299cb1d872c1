/*
 * Holds one invoice payment; its transaction and account fields are nullable.
 */
package com.valvinor.finances.nativeapp.data

data class InvoicePaymentInfo(
    val id: Int,
    val amount: Double,
    val paidAt: String,
    val method: String,
    val notes: String?,
    val txDescription: String?,
    val txDate: String?,
    val accountName: String?
)
