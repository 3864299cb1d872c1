/*
 * SessionRepository's three auth phases; only SignedIn carries the user and the entity list.
 */
package com.valvinor.finances.nativeapp.data

sealed class SessionState {
    data object Loading : SessionState()
    data object SignedOut : SessionState()
    data class SignedIn(
        val user: UserInfo,
        val entities: List<EntityInfo>,
    ) : SessionState()
}
