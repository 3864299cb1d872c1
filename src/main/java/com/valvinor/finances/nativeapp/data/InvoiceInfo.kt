/*
 * Holds an invoice's summary fields as values: amounts are Doubles, dueDate may be null, and
 * vendorId defaults to null when omitted.
 */
package com.valvinor.finances.nativeapp.data

data class InvoiceInfo(
    val id: Int,
    val number: String,
    val status: String,
    val documentType: String,
    val issueDate: String,
    val dueDate: String?,
    val vendorName: String,
    val total: Double,
    val balanceDue: Double,
    val amountPaid: Double,
    val currency: String,
    val vendorId: Int? = null,
)
