/*
 * Holds one year's spend report as two row lists: monthly rows and per-vendor rows.
 */
package com.valvinor.finances.nativeapp.data

data class SpendReport(val year: Int, val monthly: List<ReportRow>, val byVendor: List<ReportRow>)
