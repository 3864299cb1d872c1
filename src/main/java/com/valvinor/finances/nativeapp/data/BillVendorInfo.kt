/*
 * Immutable record in which id and name are non-null and the four other fields may be null.
 */
package com.valvinor.finances.nativeapp.data

data class BillVendorInfo(
  val id: Int,
  val name: String,
  val companyName: String?,
  val email: String?,
  val phone: String?,
  val defaultDescriptor: String?,
)
