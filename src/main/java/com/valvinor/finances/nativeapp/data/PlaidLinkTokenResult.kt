package com.valvinor.finances.nativeapp.data

/** Link token together with its account id and Plaid environment. */
data class PlaidLinkTokenResult(val linkToken: String, val accountId: Int, val env: String)
