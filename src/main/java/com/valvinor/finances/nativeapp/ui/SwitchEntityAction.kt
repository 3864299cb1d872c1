/*
 * Runs the switch callback first and stores the id in state only if the callback returns without
 * throwing.
 */
package com.valvinor.finances.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.valvinor.finances.nativeapp.data.EntityInfo

internal suspend fun switchEntityAction(
    onSwitchEntity: suspend (Int) -> Unit,
    e: EntityInfo,
    activeEntityIdState: MutableState<Int?>
) {
    onSwitchEntity(e.id)
    activeEntityIdState.value = e.id
}
