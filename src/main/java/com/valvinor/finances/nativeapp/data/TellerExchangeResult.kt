package com.valvinor.finances.nativeapp.data

/** Result of exchanging a Teller enrollment for accounts. When [choose] is true,
 * the user picks from [accounts]. */
data class TellerExchangeResult(
    val success: Boolean,
    val choose: Boolean,
    val accounts: List<TellerAccountChoice>,
) {
    /** "needs_account_mapping" when the user must pick, "linked" when the server linked it, else "failed". */
    val status: String get() = if (choose) "needs_account_mapping" else if (success) "linked" else "failed"
}
