/*
 * Pairs two counts, added and skipped, as the outcome of generating bills.
 */
package com.valvinor.finances.nativeapp.data

data class GenerateBillsResult(
    val added: Int,
    val skipped: Int
)
