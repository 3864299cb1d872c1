package com.valvinor.finances.nativeapp.data

/** Teller bank-sync configuration. */
data class TellerConfig(
    val enabled: Boolean,
    val applicationId: String,
    val environment: String,
)
