/*
 * A labelled row pairing a count with an amount, plus optional extra text.
 */
package com.valvinor.finances.nativeapp.data

data class ReportRow(
    val label: String,
    val count: Int,
    val amount: Double,
    val extra: String? = null,
)
