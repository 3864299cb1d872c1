/*
 * Navigation state: optional active entity id, section map, user, entities, and a MyTime access
 * flag defaulting false.
 */
package com.valvinor.finances.nativeapp.data

data class NavInfo(
    val activeEntityId: Int?,
    val sections: Map<String, String>,
    val canAccessMyTime: Boolean = false,
    val user: UserInfo,
    val entities: List<EntityInfo>,
)
