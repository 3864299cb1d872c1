package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AdvisorBundle
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.ChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file holds one slice of the screens file: the recurring-invoice creation
// button and the advisor screen with its state accessors. Members it relies on
// but does not contain here:
// internal fun InvoiceRecurrenceCreateScreenLambda210(selectedTemplateIdState: MutableState<Int?>): Int?
// private fun InvoiceRecurrenceCreateScreenLambda231(savingState: MutableState<Boolean>): Boolean
// internal fun InvoiceRecurrenceCreateScreenLambda232(savingState: MutableState<Boolean>, value: Boolean)
// suspend fun InvoiceRecurrenceCreateScreenSave(container: AppContainer, onDone: () -> Unit, selectedTemplateIdState: MutableState<Int?>, frequencyState: MutableState<String>, nextRunDateState: MutableState<String>, selectedVendorIdState: MutableState<Int?>, errorState: MutableState<String?>, savingState: MutableState<Boolean>)
// private fun AdvisorScreenLambda338(scope: CoroutineScope, container: AppContainer, refreshingState: MutableState<Boolean>, errorState: MutableState<String?>, bundleState: MutableState<AdvisorBundle?>, answersState: MutableState<Map<String, String>>, messageState: MutableState<String?>, savingState: MutableState<Boolean>, chatHistoryState: MutableState<List<ChatMessage>>, chatInputState: MutableState<String>, chattingState: MutableState<Boolean>)
// private suspend fun AdvisorScreenLoad304(container: AppContainer, refreshingState: MutableState<Boolean>, errorState: MutableState<String?>, bundleState: MutableState<AdvisorBundle?>, answersState: MutableState<Map<String, String>>)

@Composable
fun AdvisorScreen(
    container: AppContainer,
    onBack: (() -> Unit)? = null,
) {
    // All screen state lives here and is passed down explicitly. None of it survives configuration
    // changes, since `remember` is used and not `rememberSaveable`.
    val bundleState = remember { mutableStateOf<AdvisorBundle?>(null) }
    // Answers start empty and are filled by the initial load together with the bundle.
    val answersState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Chat history starts empty on every entry. Nothing here restores earlier messages.
    val chatHistoryState = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    val chatInputState = remember { mutableStateOf("") }
    val errorState = remember { mutableStateOf<String?>(null) }
    val messageState = remember { mutableStateOf<String?>(null) }
    // refreshing, saving and chatting are separate flags, so a refresh, a save and a chat request
    // can each be in progress independently.
    val refreshingState = remember { mutableStateOf(false) }
    val savingState = remember { mutableStateOf(false) }
    val chattingState = remember { mutableStateOf(false) }
    // Shared by the content's callbacks. Coroutines launched with it are cancelled when
    // AdvisorScreen leaves composition.
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the initial load runs once per entry into composition and not on
    // recomposition. Leaving and re-entering the screen loads again, because every state below is
    // only `remember`ed.
    LaunchedEffect(Unit) {
        AdvisorScreenLoad304(container, refreshingState, errorState, bundleState, answersState)
    }

    // When onBack is null, the screen is shown without a back action.
    ScreenWithOptionalBack(title = "Advisor", onBack = onBack) {
        AdvisorScreenLambda338(scope, container, refreshingState, errorState, bundleState, answersState, messageState, savingState, chatHistoryState, chatInputState, chattingState)
    }
}

/**
 * The accessors below only read or replace the whole state value. Callers must assign a new map or
 * list rather than mutate one in place, or Compose will not see the change.
 */
private fun AdvisorScreenLambda278(bundleState: MutableState<AdvisorBundle?>): AdvisorBundle? = bundleState.value

private fun AdvisorScreenLambda279(bundleState: MutableState<AdvisorBundle?>, bundle: AdvisorBundle?) {
    bundleState.value = bundle
}

internal fun AdvisorScreenLambda281(answersState: MutableState<Map<String, String>>): Map<String, String> = answersState.value

private fun AdvisorScreenLambda282(answersState: MutableState<Map<String, String>>, map: Map<String, String>) {
    answersState.value = map
}

internal fun AdvisorScreenLambda284(chatHistoryState: MutableState<List<ChatMessage>>): List<ChatMessage> = chatHistoryState.value

internal fun AdvisorScreenLambda285(chatHistoryState: MutableState<List<ChatMessage>>, list: List<ChatMessage>) {
    chatHistoryState.value = list
}

private fun AdvisorScreenLambda287(chatInputState: MutableState<String>): String = chatInputState.value

private fun AdvisorScreenLambda288(chatInputState: MutableState<String>, text: String) {
    chatInputState.value = text
}

private fun AdvisorScreenLambda290(errorState: MutableState<String?>): String? = errorState.value

internal fun AdvisorScreenLambda291(errorState: MutableState<String?>, text: String?) {
    errorState.value = text
}

private fun AdvisorScreenLambda293(messageState: MutableState<String?>): String? = messageState.value

internal fun AdvisorScreenLambda294(messageState: MutableState<String?>, text: String?) {
    messageState.value = text
}

private fun AdvisorScreenLambda296(refreshingState: MutableState<Boolean>): Boolean = refreshingState.value

private fun AdvisorScreenLambda297(refreshingState: MutableState<Boolean>, value: Boolean) {
    refreshingState.value = value
}
