package com.valvinor.finances.nativeapp.data

/**
 * Sent with a return's submit or accept call; accepted = true marks the return accepted.
 */
data class TaxSubmitPayload(val accepted: Boolean)
