package com.valvinor.finances.nativeapp.data

/**
 * Pairs one pay run's summary with its list of line records, held together as one value.
 */
data class PayRunDetail(
    val payRun: PayRunInfo,
    val lines: List<PayRunLineInfo>,
)
