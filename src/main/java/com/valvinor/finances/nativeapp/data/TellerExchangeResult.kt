package com.valvinor.finances.nativeapp.data

/** Result of exchanging a Teller enrollment for accounts. When [choose] is true,
 * the user picks from [accounts]. */
data class TellerExchangeResult(
    val success: Boolean,
    val choose: Boolean,
    val accounts: List<TellerAccountChoice>,
)
