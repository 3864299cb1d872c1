/*
 * Filing record with integer id and tax year; filingScope, notes and updatedAt may be null.
 */
package com.valvinor.finances.nativeapp.data

data class TaxFilingInfo(val id: Int, val taxYear: Int, val status: String, val filingScope: String?, val notes: String?, val updatedAt: String?)
