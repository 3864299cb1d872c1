/*
 * Launches the post-edit entity update in the given scope, so non-suspending callers can store the
 * edited list and trigger a refresh.
 */
package com.valvinor.finances.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.valvinor.finances.nativeapp.data.EntityInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun launchEntitiesUpdateAfterEdit(
    scope: CoroutineScope,
    updated: List<EntityInfo>,
    onRefreshEntities: suspend () -> Unit,
    entitiesState: MutableState<List<EntityInfo>>
) {
    scope.launch { updateEntitiesAndRefreshAfterEdit(updated, onRefreshEntities, entitiesState) }
}
