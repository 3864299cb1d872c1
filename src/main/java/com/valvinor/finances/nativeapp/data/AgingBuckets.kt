/*
 * Amounts per string-named bucket, plus a separate total and overdue count.
 */
package com.valvinor.finances.nativeapp.data

data class AgingBuckets(
    val buckets: Map<String, Double>,
    val total: Double,
    val overdueCount: Int,
)
