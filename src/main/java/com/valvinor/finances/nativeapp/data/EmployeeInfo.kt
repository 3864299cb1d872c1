/*
 * Holds one employee's record as an immutable value; only id and name are required, and every
 * other field may be null.
 */
package com.valvinor.finances.nativeapp.data

data class EmployeeInfo(
    val id: Int,
    val name: String,
    val jobTitle: String?,
    val email: String?,
    val city: String?,
    val region: String?,
    val country: String?,
    val tinLast4: String?,
    val addressLine1: String?,
    val postalCode: String?,
    val hireDate: String?
)
