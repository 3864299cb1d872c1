/*
 * Holds one mileage log entry: date string, miles and optional notes.
 */
package com.valvinor.finances.nativeapp.data

data class MileageLogInfo(
    val id: Int,
    val logDate: String,
    val miles: Double,
    val notes: String?
)
