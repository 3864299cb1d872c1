package com.valvinor.finances.nativeapp.data

/** One employee's W-2 record for a calendar year. */
data class W2FormInfo(
    val id: Int,
    val contactId: Int,
    val calendarYear: Int,
    val employeeName: String,
    val form: W2FormData,
    val notes: String?
)
