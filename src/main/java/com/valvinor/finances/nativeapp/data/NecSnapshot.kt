package com.valvinor.finances.nativeapp.data

/**
 * Bundles a year's recipient count, optional payer details and form list; the count is stored
 * separately.
 */
data class NecSnapshot(
    val year: Int,
    val recipientCount: Int,
    val payer: NecPayerInfo?,
    val forms: List<NecFormInfo>,
)
