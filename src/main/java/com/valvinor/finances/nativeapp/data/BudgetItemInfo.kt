/*
 * Immutable record of one named item's budget, actual and variance figures, with optional category
 * fields.
 */
package com.valvinor.finances.nativeapp.data

data class BudgetItemInfo(
  val id: Int,
  val name: String,
  val type: String,
  val budget: Double,
  val actual: Double,
  val variance: Double,
  val categoryName: String?,
  val categoryId: Int? = null,
  val amount: Double = budget,
  val period: String = "monthly",
)
