/*
 * Immutable transaction record, with equality, hashing and copy generated by the data class.
 */
package com.valvinor.finances.nativeapp.data

/**
 * The last four properties default to null or false, so callers may omit them.
 */
data class TxInfo(
    val id: Int,
    val date: String,
    val description: String,
    val amount: Double,
    val type: String,
    val accountName: String,
    val categoryName: String?,
    val status: String,
    val accountId: Int? = null,
    val categoryId: Int? = null,
    val notes: String? = null,
    val isTransfer: Boolean = false
)
