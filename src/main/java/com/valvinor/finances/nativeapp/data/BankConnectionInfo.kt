package com.valvinor.finances.nativeapp.data

/** One linked bank connection. */
data class BankConnectionInfo(
    val id: Int,
    val provider: String,
    val status: String,
    val institutionName: String?,
    val lastSyncedAt: String?,
    val accountId: Int,
    val accountName: String,
    val accountType: String,
)
