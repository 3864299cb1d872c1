/*
 * Immutable value holding one customer's record, with an integer id and a required name.
 */
package com.valvinor.finances.nativeapp.data

/**
 * Only the first six properties must be passed. The address, tax, notes and category fields
 * default to null, and heatRate defaults to 100.0.
 */
data class CustomerInfo(
    val id: Int,
    val name: String,
    val companyName: String?,
    val email: String?,
    val phone: String?,
    val city: String?,
    val addressLine1: String? = null,
    val addressLine2: String? = null,
    val region: String? = null,
    val postalCode: String? = null,
    val country: String? = null,
    val taxId: String? = null,
    val notes: String? = null,
    val categoryId: Int? = null,
    val heatRate: Double = 100.0,
)
