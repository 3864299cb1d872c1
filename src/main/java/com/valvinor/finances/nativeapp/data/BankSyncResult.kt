/*
 * Counts of items imported, updated and removed by one bank sync, plus error messages.
 */
package com.valvinor.finances.nativeapp.data

data class BankSyncResult(
    val imported: Int,
    val updated: Int,
    val removed: Int,
    val errors: List<String>,
)
