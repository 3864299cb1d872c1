/*
 * Holds one account's identity, institution and balance; currency defaults to "USD" and mask to
 * null.
 */
package com.valvinor.finances.nativeapp.data

data class AccountInfo(
    val id: Int,
    val name: String,
    val type: String,
    val institution: String?,
    val balance: Double,
    val currency: String = "USD",
    val mask: String? = null,
)
