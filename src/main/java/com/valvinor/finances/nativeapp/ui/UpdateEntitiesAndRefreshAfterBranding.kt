/*
 * Stores the branded entity list in state before awaiting the refresh, so the new list is already
 * in state while the refresh runs.
 */
package com.valvinor.finances.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.valvinor.finances.nativeapp.data.EntityInfo

internal suspend fun updateEntitiesAndRefreshAfterBranding(
    updated: List<EntityInfo>,
    onRefreshEntities: suspend () -> Unit,
    entitiesState: MutableState<List<EntityInfo>>
) {
    entitiesState.value = updated
    onRefreshEntities()
}
