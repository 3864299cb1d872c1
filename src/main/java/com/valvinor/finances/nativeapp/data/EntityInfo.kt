/*
 * Immutable entity record; netBalance may be null, and sections defaults to an empty map.
 */
package com.valvinor.finances.nativeapp.data

data class EntityInfo(
    val id: Int,
    val name: String,
    val type: String,
    val netBalance: Double?,
    val licensed: Boolean,
    val sections: Map<String, String> = emptyMap()
)
