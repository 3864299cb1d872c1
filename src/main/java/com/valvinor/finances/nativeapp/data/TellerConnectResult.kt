package com.valvinor.finances.nativeapp.data

/** A completed Teller Connect enrollment: the account id + its access token. */
data class TellerConnectResult(
    val accountId: Int,
    val accessToken: String,
)
