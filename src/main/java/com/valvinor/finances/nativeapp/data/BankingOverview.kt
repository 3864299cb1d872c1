/*
 * Banking summary: asset, liability and net-worth totals, account count, month income and
 * expenses, and recent transactions.
 */
package com.valvinor.finances.nativeapp.data

data class BankingOverview(
    val totalAssets: Double,
    val totalLiabilities: Double,
    val netWorth: Double,
    val totalAccounts: Int,
    val monthIncome: Double,
    val monthExpenses: Double,
    val recent: List<TxInfo>,
)
