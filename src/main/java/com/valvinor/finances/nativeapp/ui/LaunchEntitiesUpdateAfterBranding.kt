/*
 * Starts a coroutine in the given scope that stores the branded entity list and then awaits the
 * refresh; this function returns without waiting.
 */
package com.valvinor.finances.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.valvinor.finances.nativeapp.data.EntityInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun launchEntitiesUpdateAfterBranding(
    scope: CoroutineScope,
    updated: List<EntityInfo>,
    onRefreshEntities: suspend () -> Unit,
    entitiesState: MutableState<List<EntityInfo>>
) {
    scope.launch { updateEntitiesAndRefreshAfterBranding(updated, onRefreshEntities, entitiesState) }
}
