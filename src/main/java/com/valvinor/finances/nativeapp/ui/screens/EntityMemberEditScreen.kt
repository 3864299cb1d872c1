/*
 * Shows an edit screen for one entity member. It fetches the entity member list once for each
 * userId and picks the entry whose userId matches. That entry seeds the admin flag and the
 * per-section levels. Every state holder is then passed to memberEditListContent inside a
 * RefreshList, so that builder can read and write this screen's state.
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
import com.valvinor.finances.nativeapp.data.EntityMemberInfo
import com.valvinor.finances.nativeapp.data.EntityMembersSnapshot
import com.valvinor.finances.nativeapp.ui.components.RefreshList

@Composable
fun EntityMemberEditScreen(
    container: AppContainer,
    userId: Int,
    onDone: () -> Unit,
    onBack: (() -> Unit)? = null,
) {
    // These are kept as MutableState objects, not only as delegated vars, so they can be passed
    // down to memberEditListContent.
    val memberState = remember { mutableStateOf<EntityMemberInfo?>(null) }
    var member by memberState
    val snapshotState = remember { mutableStateOf<EntityMembersSnapshot?>(null) }
    var snapshot by snapshotState
    val sectionLevelsState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var sectionLevels by sectionLevelsState
    val isAdminState = remember { mutableStateOf(false) }
    var isAdmin by isAdminState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val savingState = remember { mutableStateOf(false) }
    val confirmRemoveState = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on userId, so the fetch runs again whenever the screen is shown for a different user.
    LaunchedEffect(userId) {
        //获取指定用户的成员信息
        try {
            snapshot = container.api.entityMembers()
            // This is null when no member has this userId, and then the admin flag and section
            // levels keep their current values.
            member = snapshot?.members?.firstOrNull { it.userId == userId }
            //获取到对应用户的信息
            member?.let { info ->
                isAdmin = info.isEntityAdmin
                // toMutableMap stores a copy, so later edits to sectionLevels do not touch the
                // fetched snapshot's map.
                sectionLevels = info.sections.toMutableMap()
            }
        } catch (e: Exception) {
            // If the exception has no message, error stays null.
            error = e.message
        }
    }

    ScreenWithOptionalBack(
        title = "Edit member",
        onBack = onBack,
    ) {
        // The onRefresh handler does nothing, so data is loaded only by the LaunchedEffect above.
        RefreshList(
            false,
            onRefresh = { },
        ) {
            // The state holders let the list builder write back into this screen's state.
            memberEditListContent(
                errorState = errorState,
                memberState = memberState,
                isAdminState = isAdminState,
                snapshotState = snapshotState,
                sectionLevelsState = sectionLevelsState,
                scope = scope,
                container = container,
                userId = userId,
                onDone = onDone,
                savingState = savingState,
                confirmRemoveState = confirmRemoveState,
            )
        }
    }
}
