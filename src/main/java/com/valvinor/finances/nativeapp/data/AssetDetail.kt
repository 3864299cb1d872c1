/*
 * Pairs one asset's full details with its mileage log entries.
 */
package com.valvinor.finances.nativeapp.data

data class AssetDetail(
    val asset: AssetDetailInfo,
    val mileageLogs: List<MileageLogInfo>,
)
