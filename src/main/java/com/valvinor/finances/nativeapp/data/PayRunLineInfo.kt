/*
 * Immutable record of one pay-run line: worker contact, hours, optional rate or salary, gross
 * amount.
 */
package com.valvinor.finances.nativeapp.data

data class PayRunLineInfo(
    val id: Int,
    val contactId: Int,
    val workerName: String?,
    val hours: Double,
    val payRate: Double?,
    val salaryAmount: Double?,
    val grossAmount: Double,
)
