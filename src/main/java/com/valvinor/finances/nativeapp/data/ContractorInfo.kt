/*
 * Holds contractor fields; businessName, email, city and tinLast4 may be null.
 */
package com.valvinor.finances.nativeapp.data

data class ContractorInfo(
    val id: Int, val name: String, val businessName: String?,
    val email: String?, val city: String?, val tinLast4: String?,
)
