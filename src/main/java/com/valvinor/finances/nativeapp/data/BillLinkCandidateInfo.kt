/*
 * Immutable record with value equality holding an id, date, description, amount, type and account
 * name.
 */
package com.valvinor.finances.nativeapp.data

data class BillLinkCandidateInfo(
  val id: Int,
  val date: String,
  val description: String,
  val amount: Double,
  val type: String,
  val accountName: String,
)
