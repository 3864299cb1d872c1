/*
 * Holds an invoice template's defaults, such as vendor, numbering prefix, due days and tax rate;
 * its lines default to an empty list.
 */
package com.valvinor.finances.nativeapp.data

data class InvoiceTemplateInfo(
    val id: Int,
    val name: String,
    val defaultVendorId: Int?,
    val defaultVendorName: String?,
    val documentTitle: String?,
    val numberingPrefix: String,
    val defaultDueDays: Int,
    val defaultPaymentTerms: String?,
    val defaultTaxRate: Double,
    val footerNotes: String?,
    val lines: List<InvoiceTemplateLineInfo> = emptyList()
)
