/*
 * Immutable record of a year and month's budget and actual expense and income totals, with its
 * item list.
 */
package com.valvinor.finances.nativeapp.data

data class BudgetSnapshot(
  val year: Int,
  val month: Int,
  val budgetExpense: Double,
  val budgetIncome: Double,
  val actualExpense: Double,
  val actualIncome: Double,
  val items: List<BudgetItemInfo>,
)
