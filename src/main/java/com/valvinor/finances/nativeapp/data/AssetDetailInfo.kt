/*
 * One asset's full record: cost basis, Section 179 deduction, salvage value, depreciation
 * settings, business-use share, disposal and vehicle expense method, with dates held as strings.
 */
package com.valvinor.finances.nativeapp.data

data class AssetDetailInfo(
    val id: Int,
    val name: String,
    val description: String?,
    val assetType: String,
    val isVehicle: Boolean,
    val acquisitionDate: String?,
    val costBasis: Double,
    val section179Deduction: Double,
    val salvageValue: Double,
    val placedInServiceDate: String?,
    val depreciationMethod: String,
    val straightLineYears: Int?,
    val businessUsePercent: Double,
    val disposedDate: String?,
    val notes: String?,
    val vehicleExpenseMethod: String,
)
