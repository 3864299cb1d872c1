package com.valvinor.finances.nativeapp.data

/**
 * Payer details; every field but einSet may be null, and einSet only records whether an EIN
 * exists.
 */
data class NecPayerInfo(
    val legalTaxName: String?,
    val einSet: Boolean,
    val addressLine1: String?,
    val addressLine2: String?,
    val city: String?,
    val region: String?,
    val postalCode: String?,
    val country: String?,
    val phone: String?,
)
