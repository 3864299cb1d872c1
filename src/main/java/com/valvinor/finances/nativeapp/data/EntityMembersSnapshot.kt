/*
 * Groups member records with section keys, section labels and levels as one immutable value.
 */
package com.valvinor.finances.nativeapp.data

data class EntityMembersSnapshot(
    val members: List<EntityMemberInfo>,
    val sectionKeys: List<String>,
    val sectionLabels: Map<String, String>,
    val levels: List<String>
)
