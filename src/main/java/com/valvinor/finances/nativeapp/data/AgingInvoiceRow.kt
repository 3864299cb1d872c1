/*
 * One invoice row for aging lists: customer, dates, balance due and days past due.
 */
package com.valvinor.finances.nativeapp.data

data class AgingInvoiceRow(
    val id: Int,
    val invoiceNumber: String,
    val customerName: String,
    val issueDate: String,
    val dueDate: String?,
    val balanceDue: Double,
    val status: String,
    val daysPastDue: Int,
)
