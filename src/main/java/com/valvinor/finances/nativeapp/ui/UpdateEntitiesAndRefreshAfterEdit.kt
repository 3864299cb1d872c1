/*
 * Stores the edited entity list in state first, then awaits the refresh; if the refresh throws,
 * the new list stays in state.
 */
package com.valvinor.finances.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.valvinor.finances.nativeapp.data.EntityInfo

internal suspend fun updateEntitiesAndRefreshAfterEdit(
    updated: List<EntityInfo>,
    onRefreshEntities: suspend () -> Unit,
    entitiesState: MutableState<List<EntityInfo>>
) {
    entitiesState.value = updated
    onRefreshEntities()
}
