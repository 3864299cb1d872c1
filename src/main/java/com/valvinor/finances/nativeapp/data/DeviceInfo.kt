/*
 * Immutable device record with an id, client type, label, nullable last-use text and a current
 * flag.
 */
package com.valvinor.finances.nativeapp.data

data class DeviceInfo(
    val id: Int,
    val clientType: String,
    val label: String,
    val lastUsedAt: String?,
    val isCurrent: Boolean,
)
