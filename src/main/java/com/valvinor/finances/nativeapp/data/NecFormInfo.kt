/*
 * Form data for one contact and calendar year: recipient names, two box amounts, a corrected flag
 * and optional notes.
 */
package com.valvinor.finances.nativeapp.data

data class NecFormInfo(
    val id: Int,
    val contactId: Int,
    val calendarYear: Int,
    val recipientName: String,
    val recipientBusinessName: String?,
    val box1: Double,
    val box4: Double,
    val isCorrected: Boolean,
    val notes: String?,
)
