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
    var member by remember { mutableStateOf<EntityMemberInfo?>(null) }
    var snapshot by remember { mutableStateOf<EntityMembersSnapshot?>(null) }
    var sectionLevels by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var isAdmin by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    var confirmRemove by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Reloads whenever userId changes. The state above is not keyed on userId, so earlier values
    // stay on screen until this replaces them.
    LaunchedEffect(userId) {
        //获取指定用户的成员信息
        try {
            snapshot = container.api.entityMembers()
            // No matching userId leaves member null, and isAdmin and sectionLevels keep their
            // previous values.
            member = snapshot?.members?.firstOrNull { it.userId == userId }
            //获取到对应用户的信息
            member?.let { info ->
                isAdmin = info.isEntityAdmin()
                // Copies the sections, so edits to sectionLevels leave the snapshot's own map
                // unchanged.
                sectionLevels = info.sections.toMutableMap()
            }
        } catch (e: Exception) {
            // Exceptions without a message leave error null.
            error = e.message
        }
    }

    ScreenWithOptionalBack(
        title = "Edit member",
        onBack = onBack,
    ) {
        RefreshList(
            false,
            onRefresh = { },
        ) {
            // The setters let the list builder write back into this screen's state.
            buildMemberListItems(
                error = error,
                member = member,
                isAdmin = isAdmin,
                snapshot = snapshot,
                sectionLevels = sectionLevels,
                scope = scope,
                container = container,
                userId = userId,
                onDone = onDone,
                saving = saving,
                confirmRemove = confirmRemove,
                sectionLevelsSetter = { sectionLevels = it },
                adminSetter = { isAdmin = it },
                savingSetter = { saving = it },
                errorSetter = { error = it },
                confirmRemoveSetter = { confirmRemove = it },
            )
        }
    }
}
