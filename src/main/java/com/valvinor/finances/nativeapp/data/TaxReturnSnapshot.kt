/*
 * Return snapshot keyed by filing id, jurisdiction code and return id, carrying status with
 * string-to-string form and computed maps.
 */
package com.valvinor.finances.nativeapp.data

data class TaxReturnSnapshot(
    val filingId: Int,
    val jurisdictionCode: String,
    val returnId: Int,
    val status: String,
    val form: Map<String, String>,
    val computed: Map<String, String>,
)
