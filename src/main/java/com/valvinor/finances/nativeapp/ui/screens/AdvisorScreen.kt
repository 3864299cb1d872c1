/*
 * Builds the advisor screen by creating every piece of screen state as a remembered MutableState,
 * loading data once when the screen first appears, and handing all state holders to the shared
 * content function inside a titled screen. The holders are created here and passed by reference,
 * so advisorRefresh and advisorScreenContent read and write the same values, and any write causes
 * recomposition. Small top-level functions wrap several holders so other files can read or replace
 * one value without touching .value directly.
 */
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

// The advisor screen with its state accessors. Members of other files that it relies on:
// internal fun advisorScreenContent(scope: CoroutineScope, container: AppContainer, refreshingState: MutableState<Boolean>, errorState: MutableState<String?>, bundleState: MutableState<AdvisorBundle?>, answersState: MutableState<Map<String, String>>, messageState: MutableState<String?>, savingState: MutableState<Boolean>, chatHistoryState: MutableState<List<ChatMessage>>, chatInputState: MutableState<String>, chattingState: MutableState<Boolean>) (AdvisorScreenContent.kt)
// internal suspend fun advisorRefresh(container: AppContainer, refreshingState: MutableState<Boolean>, errorState: MutableState<String?>, bundleState: MutableState<AdvisorBundle?>, answersState: MutableState<Map<String, String>>) (AdvisorRefresh.kt)

@Composable
fun AdvisorScreen(
    container: AppContainer,
    onBack: (() -> Unit)? = null,
) {
    // remember keeps these holders across recompositions; without it every recomposition would
    // reset the bundle, answers and chat back to their empty starting values.
    val bundleState = remember { mutableStateOf<AdvisorBundle?>(null) }
    val answersState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val chatHistoryState = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    val chatInputState = remember { mutableStateOf("") }
    val errorState = remember { mutableStateOf<String?>(null) }
    val messageState = remember { mutableStateOf<String?>(null) }
    val refreshingState = remember { mutableStateOf(false) }
    val savingState = remember { mutableStateOf(false) }
    val chattingState = remember { mutableStateOf(false) }
    // This scope is tied to this composition, so coroutines the content launches from it are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // The Unit key runs the load once on entering composition rather than on every recomposition,
    // and the effect is cancelled if the screen is removed mid-load.
    LaunchedEffect(Unit) {
        advisorRefresh(container, refreshingState, errorState, bundleState, answersState)
    }

    // The content receives the same holders that advisorRefresh writes, so refreshed bundle and
    // answers show up there without further wiring.
    ScreenWithOptionalBack(title = "Advisor", onBack = onBack) {
        advisorScreenContent(scope, container, refreshingState, errorState, bundleState, answersState, messageState, savingState, chatHistoryState, chatInputState, chattingState)
    }
}

/**
 * Returns the value at call time; reading it during composition subscribes that composition to
 * later changes.
 */
internal fun getBundle(bundleState: MutableState<AdvisorBundle?>): AdvisorBundle? = bundleState.value

internal fun setBundle(bundleState: MutableState<AdvisorBundle?>, bundle: AdvisorBundle?) {
    bundleState.value = bundle
}

internal fun advisorAnswers(answersState: MutableState<Map<String, String>>): Map<String, String> = answersState.value

/**
 * Replaces the whole map: mutating the existing map in place would not notify Compose, and
 * assigning an equal map triggers no recomposition under the default structural equality policy.
 */
internal fun setAnswers(answersState: MutableState<Map<String, String>>, map: Map<String, String>) {
    answersState.value = map
}

internal fun getChatHistory(chatHistoryState: MutableState<List<ChatMessage>>): List<ChatMessage> = chatHistoryState.value

/**
 * As with answers, pass a new list, for example the old history plus one message, so the change is
 * observed.
 */
internal fun setAdvisorChatHistory(chatHistoryState: MutableState<List<ChatMessage>>, list: List<ChatMessage>) {
    chatHistoryState.value = list
}

internal fun advisorChatInput(chatInputState: MutableState<String>): String = chatInputState.value

internal fun setAdvisorChatInput(chatInputState: MutableState<String>, text: String) {
    chatInputState.value = text
}


internal fun setAdvisorError(errorState: MutableState<String?>, text: String?) {
    errorState.value = text
}

internal fun getMessage(messageState: MutableState<String?>): String? = messageState.value

internal fun setAdvisorMessage(messageState: MutableState<String?>, text: String?) {
    messageState.value = text
}

internal fun isRefreshing(refreshingState: MutableState<Boolean>): Boolean = refreshingState.value

/**
 * Mirrors isRefreshing; the content can read this flag to reflect an ongoing load.
 */
internal fun setAdvisorRefreshing(refreshingState: MutableState<Boolean>, value: Boolean) {
    refreshingState.value = value
}
