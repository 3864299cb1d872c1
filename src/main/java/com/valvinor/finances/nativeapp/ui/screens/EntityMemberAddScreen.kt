/*
 * Builds the rows of two lazy lists: the entity members list and the add-member form. Each builder
 * adds rows to the LazyListScope it is given, and the order of its item calls sets the order of
 * the rows. The form keeps its state in remembered MutableState holders created in
 * EntityMemberAddScreen. The same holders are passed down to every row builder and read or written
 * through small accessor extensions.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.EntityMemberInfo
import com.valvinor.finances.nativeapp.data.EntityMembersSnapshot
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import com.valvinor.finances.nativeapp.ui.components.EmptyState
import com.valvinor.finances.nativeapp.ui.components.TwoLineRow
import kotlinx.coroutines.CoroutineScope

/**
 * Adds the error row and the add button first. Member rows come only once the snapshot holds a
 * member list. While the snapshot or its members is null, only those first two rows appear.
 */
internal fun LazyListScope.entityMembersListContent(
    errorDelegate: MutableState<String?>,
    onAdd: () -> Unit,
    snapshotDelegate: MutableState<EntityMembersSnapshot?>,
    onEdit: (EntityMemberInfo) -> Unit,
    refreshList: LazyListScope
) {
    refreshList.item { entityMembersErrorItem(errorDelegate) }
    refreshList.item { entityMembersAddItem(onAdd) }
    val snapshot = entityMembersSnapshot(snapshotDelegate)
    val members = snapshot?.members
    if (members != null) {
        if (members.isEmpty()) {
            refreshList.item { EmptyState("No members") }
        }
        // For an empty list the count is 0, so this adds nothing and the "No members" placeholder
        // stands alone.
        refreshList.items(
            count = members.size,
            key = { index -> memberKey(members[index]) },
            itemContent = { index -> entityMembersItem(members[index], onEdit) }
        )
    }
}

@Composable
private fun LazyItemScope.entityMembersErrorItem(errorDelegate: MutableState<String?>) {
    ErrorText(entityMembersError(errorDelegate))
}

@Composable
private fun LazyItemScope.entityMembersAddItem(onAdd: () -> Unit) {
    TextButton(onClick = onAdd, modifier = Modifier.fillMaxWidth()) {
        Text("Add member")
    }
}

/**
 * userId is the stable key, so each row's state stays with its member when the list reorders. Lazy
 * list keys must be unique, so two members with the same userId would fail at runtime.
 */
private fun memberKey(member: EntityMemberInfo): Any = member.userId

@Composable
fun EntityMemberAddScreen(
    container: AppContainer,
    onDone: () -> Unit,
    onBack: (() -> Unit)? = null
) {
    // Each field has its own remembered holder, so it survives recomposition but is lost when the
    // screen leaves composition.
    val email = remember { mutableStateOf("") }
    val displayName = remember { mutableStateOf("") }
    val isAdmin = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    ScreenWithOptionalBack(title = "Add member", onBack = onBack) {
        // The form has nothing to reload, so refreshing stays false and the refresh callback does
        // nothing. RefreshList only supplies the scope that is passed on as refreshList.
        RefreshList(refreshing = false, onRefresh = {}) {
            addMemberListContent(
                errorDelegate = error,
                messageDelegate = message,
                emailDelegate = email,
                displayNameDelegate = displayName,
                isAdminDelegate = isAdmin,
                scope = scope,
                container = container,
                onDone = onDone,
                savingDelegate = saving,
                refreshList = this
            )
        }
    }
}

// Read and write accessors for the add-member screen state.
private fun MutableState<String>.email(): String = value

/**
 * Each read and write pair shares one name and differs only in arity. Because they extend the
 * value type, email() and displayName() work on any MutableState<String>, and isAdmin() and
 * saving() on any Boolean state, so the name does not tie them to one field.
 */
private fun MutableState<String>.email(value: String) {
    this.value = value
}

private fun MutableState<String>.displayName(): String = value

private fun MutableState<String>.displayName(value: String) {
    this.value = value
}

private fun MutableState<Boolean>.isAdmin(): Boolean = value

private fun MutableState<Boolean>.isAdmin(value: Boolean) {
    this.value = value
}

private fun MutableState<String?>.error(): String? = value

private fun MutableState<String?>.error(value: String?) {
    this.value = value
}

private fun MutableState<String?>.message(): String? = value

private fun MutableState<String?>.message(value: String?) {
    this.value = value
}

private fun MutableState<Boolean>.saving(): Boolean = value

private fun MutableState<Boolean>.saving(value: Boolean) {
    this.value = value
}

/**
 * The rows are error, optional message, email, display name, admin toggle, then submit. The
 * message row is included only if a message exists when this content is built.
 */
private fun addMemberListContent(
    errorDelegate: MutableState<String?>,
    messageDelegate: MutableState<String?>,
    emailDelegate: MutableState<String>,
    displayNameDelegate: MutableState<String>,
    isAdminDelegate: MutableState<Boolean>,
    scope: CoroutineScope,
    container: AppContainer,
    onDone: () -> Unit,
    savingDelegate: MutableState<Boolean>,
    refreshList: LazyListScope
) {
    refreshList.item { entityMemberErrorItem(errorDelegate) }
    if (messageDelegate.message() != null) {
        refreshList.item { entityMemberMessageItem(messageDelegate) }
    }
    refreshList.item { entityMemberEmailItem(emailDelegate) }
    refreshList.item { entityMemberDisplayNameItem(displayNameDelegate) }
    refreshList.item { entityMemberAdminItem(isAdminDelegate) }
    // Submit gets the coroutine scope and every holder, the same instances the other rows read, so
    // any change it makes to them shows in those rows.
    refreshList.item {
        entityMemberSubmitItem(
            scope,
            container,
            onDone,
            savingDelegate,
            emailDelegate,
            displayNameDelegate,
            isAdminDelegate,
            messageDelegate,
            errorDelegate
        )
    }
}

private fun entityMembersSnapshot(snapshotDelegate: MutableState<EntityMembersSnapshot?>): EntityMembersSnapshot? =
    snapshotDelegate.value

private fun entityMembersError(errorDelegate: MutableState<String?>): String? = errorDelegate.value

// One member: name (or email), email and role; a tap opens the member's editor.
@Composable
private fun LazyItemScope.entityMembersItem(member: EntityMemberInfo, onEdit: (EntityMemberInfo) -> Unit) {
    // For example, a displayName of "  " is blank, so the primary line shows the email. An entity
    // admin shows "Admin" in place of the role text.
    TwoLineRow(
        primary = member.displayName.ifBlank { member.email },
        secondary = member.email,
        trailing = if (member.isEntityAdmin) "Admin" else member.role,
        onClick = { onEdit(member) },
    )
}
