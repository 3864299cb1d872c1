/*
 * Summary of one asset, holding a subset of the detail record's fields.
 */
package com.valvinor.finances.nativeapp.data

data class AssetInfo(
    val id: Int,
    val name: String,
    val assetType: String,
    val costBasis: Double,
    val acquisitionDate: String?,
    val depreciationMethod: String,
)
