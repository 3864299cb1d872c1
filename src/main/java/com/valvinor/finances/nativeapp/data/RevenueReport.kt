/*
 * Groups one year's report rows two ways: per month and per customer.
 */
package com.valvinor.finances.nativeapp.data

data class RevenueReport(
    val year: Int,
    val monthly: List<ReportRow>,
    val byCustomer: List<ReportRow>,
)
