/*
 * Bundles an InvoiceInfo header with notes, bill-to contact, subtotal, tax and lines; taxRate
 * defaults to 0.0 and payments to empty.
 */
package com.valvinor.finances.nativeapp.data

data class InvoiceDetail(
    val invoice: InvoiceInfo,
    val notes: String?,
    val billToName: String?,
    val billToEmail: String?,
    val subtotal: Double,
    val taxAmount: Double,
    val taxRate: Double = 0.0,
    val lines: List<InvoiceLineInfo>,
    val payments: List<InvoicePaymentInfo> = emptyList(),
)
