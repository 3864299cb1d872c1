/*
 * Builds the advisor screen as one pull-to-refresh lazy list driven by state holders the caller
 * passes in. loadAdvisor fetches the advisor bundle through the container's api and fills the
 * bundle and answers states, with the refreshing and error states set around the call.
 * advisorScreenContent wires that loader to refresh and hands every state to advisorItems.
 * advisorItems reads the states while the list is built to choose its rows: error, message,
 * recommendations, grouped questions, a save button, and chat rows only when the bundle has
 * llmEnabled set.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AdvisorBundle
import com.valvinor.finances.nativeapp.data.AdvisorRecommendation
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.ChatMessage
import com.valvinor.finances.nativeapp.ui.components.ErrorText
import com.valvinor.finances.nativeapp.ui.components.RefreshList
import com.valvinor.finances.nativeapp.ui.components.SectionTitle
import com.valvinor.finances.nativeapp.ui.components.TwoLineRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each helper reads or writes the flag's value directly, and a write recomposes any composable
 * that read it.
 */
internal fun advisorSaving(saving: MutableState<Boolean>) = saving.value
internal fun setAdvisorSaving(saving: MutableState<Boolean>, value: Boolean) { saving.value = value }
internal fun advisorChatting(chatting: MutableState<Boolean>) = chatting.value
internal fun setAdvisorChatting(chatting: MutableState<Boolean>, value: Boolean) { chatting.value = value }

internal suspend fun loadAdvisor(
    container: AppContainer,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    bundle: MutableState<AdvisorBundle?>,
    answers: MutableState<Map<String, String>>,
) {
    // Refreshing is raised before the old error is cleared and the fetch starts, and the finally
    // block lowers it on success and on failure alike.
    setAdvisorRefreshing(refreshing, true)
    setAdvisorError(error, null)
    try {
        val b = container.api.advisorBundle()
        setBundle(bundle, b)
        // The answers state is replaced by a new copy of the server's answers, so any unsaved
        // edits in the old map are dropped on each reload.
        setAnswers(answers, b.answers.toMutableMap())
    } catch (e: Exception) {
        // Only the message is kept; an exception with no message gets a generic one, so the
        // failure is never shown as an empty load.
        setAdvisorError(error, e.message ?: "Failed to load advisor")
    } finally {
        setAdvisorRefreshing(refreshing, false)
    }
}

@Composable
internal fun advisorScreenContent(
    scope: CoroutineScope,
    container: AppContainer,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    bundle: MutableState<AdvisorBundle?>,
    answers: MutableState<Map<String, String>>,
    message: MutableState<String?>,
    saving: MutableState<Boolean>,
    chatHistory: MutableState<List<ChatMessage>>,
    chatInput: MutableState<String>,
    chatting: MutableState<Boolean>,
) {
    // Each refresh launches a new load in the caller's scope, so the spinner follows the
    // refreshing state that loadAdvisor sets.
    RefreshList(
        refreshing = isRefreshing(refreshing),
        onRefresh = { scope.launch { loadAdvisor(container, refreshing, error, bundle, answers) } },
    ) {
        advisorItems(
            scope = scope,
            container = container,
            refreshing = refreshing,
            error = error,
            bundle = bundle,
            answers = answers,
            message = message,
            saving = saving,
            chatHistory = chatHistory,
            chatInput = chatInput,
            chatting = chatting,
        )
    }
}

private fun LazyListScope.advisorItems(
    scope: CoroutineScope,
    container: AppContainer,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    bundle: MutableState<AdvisorBundle?>,
    answers: MutableState<Map<String, String>>,
    message: MutableState<String?>,
    saving: MutableState<Boolean>,
    chatHistory: MutableState<List<ChatMessage>>,
    chatInput: MutableState<String>,
    chatting: MutableState<Boolean>,
) {
    item { errorItem(error) }
    // The message is checked while the list is built, and messageItem reads it again and asserts
    // it is non-null.
    if (getMessage(message) != null) item { messageItem(message) }

    val b = getBundle(bundle)
    // A null bundle makes the safe call yield null, which counts as empty, so the header is
    // skipped and b!! below is only reached with a loaded bundle.
    if (!b?.recommendations.isNullOrEmpty()) {
        item { recommendationsHeader() }
        items(b!!.recommendations) { recommendationItem(it) }
    }

    // groupBy keeps groups in first-seen order and questions in their original order, so questions
    // in groups A, B, A give A with the first and third questions, then B with the second.
    val groups = (getBundle(bundle)?.questions ?: emptyList()).groupBy { it.group }
    groups.forEach { (group, questions) ->
        item { groupHeader(group) }
        items(questions) { QuestionAnswerField(question = it, answers = answers, itemScope = this) }
    }

    // Hint only when nothing is loading and no error is shown.
    val capturedBundle = getBundle(bundle)
    val hasQuestions = capturedBundle?.questions?.isNotEmpty() == true
    // For example, a loaded bundle with no questions, no error and no refresh running shows "No
    // questions", while during a refresh the hint stays hidden.
    if (!hasQuestions && getError(error) == null && !isRefreshing(refreshing)) {
        item { emptyHint("No questions") }
    }

    item {
        // The save button is added whether or not any questions exist.
        SaveAnswersButton(scope, container, saving, bundle, message, answers, refreshing, error, this)
    }

    val liveBundle = getBundle(bundle)
    // Comparing with true treats a missing bundle the same as chat being disabled.
    if (liveBundle?.llmEnabled == true) {
        item { chatHeader() }
        items(getChatHistory(chatHistory)) { ChatMessageRow(it, this) }
        item { ChatInputField(chatInput, this) }
        item {
            SendButton(
                scope = scope,
                container = container,
                chatting = chatting,
                chatInput = chatInput,
                chatHistory = chatHistory,
                error = error,
                itemScope = this,
            )
        }
    }
}

@Composable
private fun errorItem(error: MutableState<String?>) {
    ErrorText(getError(error))
}

@Composable
private fun messageItem(message: MutableState<String?>) {
    Text(getMessage(message)!!)
}

@Composable
private fun recommendationsHeader() {
    SectionTitle("Recommendations")
}

@Composable
private fun recommendationItem(r: AdvisorRecommendation) {
    // Recommendations have no trailing value, so an empty string is passed.
    TwoLineRow(
        primary = r.title,
        secondary = r.body,
        trailing = "",
    )
}

@Composable
private fun groupHeader(group: String) {
    // A blank group name falls back to the "Questions" title.
    SectionTitle(group.ifBlank { "Questions" })
}

@Composable
private fun emptyHint(text: String) {
    Text(text, style = MaterialTheme.typography.bodyLarge)
}

@Composable
private fun chatHeader() {
    SectionTitle("Chat")
}

private fun getError(errorState: MutableState<String?>): String? = errorState.value
