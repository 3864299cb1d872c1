/*
 * Immutable record of a recurring schedule: frequency, next run date as text, optional end date,
 * auto-send flag.
 */
package com.valvinor.finances.nativeapp.data

/**
 * templateId and vendorId default to null and isActive to true, so callers may omit them.
 */
data class RecurrenceInfo(
    val id: Int,
    val vendorName: String?,
    val templateName: String?,
    val frequency: String,
    val nextRunDate: String,
    val endDate: String?,
    val autoSend: Boolean,
    val notes: String?,
    val templateId: Int? = null,
    val vendorId: Int? = null,
    val isActive: Boolean = true,
)
