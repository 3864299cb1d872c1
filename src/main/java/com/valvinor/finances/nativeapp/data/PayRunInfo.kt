package com.valvinor.finances.nativeapp.data

/**
 * Pay run summary: period bounds and status as strings, gross total as Double, optional notes.
 */
data class PayRunInfo(
    val id: Int,
    val periodStart: String,
    val periodEnd: String,
    val status: String,
    val grossTotal: Double,
    val notes: String?,
)
