/*
 * Immutable set of dashboard figures for one entity: cash, month income and expenses, open invoice
 * and pending bill counts with their totals, and five show flags.
 */
package com.valvinor.finances.nativeapp.data

data class DashboardSnapshot(
    val entityId: Int,
    val cashTotal: Double,
    val monthIncome: Double,
    val monthExpenses: Double,
    val openInvoiceCount: Int,
    val openInvoiceTotal: Double,
    val pendingBillCount: Int,
    val pendingBillTotal: Double,
    val showBanking: Boolean,
    val showCustomer: Boolean,
    val showVendor: Boolean,
    val showCompany: Boolean,
    val showEmployee: Boolean,
)
