/*
 * Formats amounts as US-dollar currency text and signs amounts by transaction type.
 */
package com.valvinor.finances.nativeapp.util

import java.text.NumberFormat
import java.util.Locale

object Money {
    private val currencyFormat = NumberFormat.getCurrencyInstance(Locale.US)

    fun format(amount: Double): String = currencyFormat.format(amount)

    /**
     * Only the exact string "debit" is negated; any other type, including a different case,
     * returns the amount unchanged.
     */
    fun signed(amount: Double, type: String): Double {
        return when (type) {
            "debit" -> -amount
            else -> amount
        }
    }
}
