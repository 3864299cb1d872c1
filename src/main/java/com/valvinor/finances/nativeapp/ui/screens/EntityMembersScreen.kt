/*
 * Shows the entity members list: load fetches a snapshot from container.api when the screen first
 * composes and on each RefreshList refresh, tracking a refreshing flag and an error message in
 * remembered state. The list content gets the snapshot and error state holders, and edit taps pass
 * the member's userId to onEdit.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.EntityMembersSnapshot
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import kotlinx.coroutines.launch

@Composable
fun EntityMembersScreen(container: AppContainer, onEdit: (Int) -> Unit = {}, onAdd: () -> Unit = {}, onBack: (() -> Unit)? = null) {
    // Kept as holder objects, not only delegates, so they can be handed to
    // entityMembersListContent.
    val snapshotState = remember { mutableStateOf<EntityMembersSnapshot?>(null) }
    var snapshot by snapshotState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    suspend fun load() {
        refreshing = true
        error = null
        // A failure keeps the previous snapshot and stores the exception message, which may be
        // null; finally clears refreshing either way.
        try { snapshot = container.api.entityMembers() } catch (exc: Exception) { error = exc.message } finally { refreshing = false }
    }
    LaunchedEffect(Unit) { load() }
    ScreenWithOptionalBack("Entity members", onBack) {
        RefreshList(refreshing, { scope.launch { load() } }) {
            entityMembersListContent(errorState, onAdd, snapshotState, { onEdit(it.userId) }, this)
        }
    }
}
