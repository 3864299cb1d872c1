/*
 * Immutable record of one entity member; every field, including the sections map, is non-null.
 */
package com.valvinor.finances.nativeapp.data

data class EntityMemberInfo(
    val userId: Int,
    val email: String,
    val displayName: String,
    val role: String,
    val isEntityAdmin: Boolean,
    val sections: Map<String, String>
)
