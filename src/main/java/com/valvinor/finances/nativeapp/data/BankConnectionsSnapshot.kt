package com.valvinor.finances.nativeapp.data

/** The connections list plus which link providers are enabled. */
data class BankConnectionsSnapshot(
    val connections: List<BankConnectionInfo>,
    val plaidEnabled: Boolean,
    val tellerEnabled: Boolean,
    val linkNote: String,
)
