package com.valvinor.finances.nativeapp.data

// ── Time Clock Types ─────────────────────────────

data class TimeEntryInfo(
    val id: Int,
    val contactId: Int,
    val workerName: String?,
    val vendorId: Int?,
    val customerName: String?,
    val itemId: Int?,
    val serviceName: String?,
    val entryDate: String,
    val durationMinutes: Int,
    val hours: Double,
    val description: String?,
    val isBillable: Boolean,
    val billRate: Double?,
    val payRate: Double?,
    val status: String,
    val invoiceId: Int?,
    val payRunId: Int?
)
