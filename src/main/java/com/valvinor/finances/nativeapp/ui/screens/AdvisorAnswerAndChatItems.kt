/*
 * Provides the list items for an advisor screen: one text field per question, a button that saves
 * the answers, rows for chat messages, a chat input field and a send button. Every piece of state
 * lives in `MutableState` holders that the caller passes in, and the items read and write them
 * only through the advisor accessor helpers. Save and send each set a busy flag and clear or
 * update state before they launch a coroutine in the given scope. The button stays disabled while
 * that flag is set.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import com.valvinor.finances.nativeapp.data.AdvisorBundle
import com.valvinor.finances.nativeapp.data.AdvisorQuestion
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.ChatMessage
import com.valvinor.finances.nativeapp.ui.components.TwoLineRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun QuestionAnswerField(
    question: AdvisorQuestion,
    answers: MutableState<Map<String, String>>,
    itemScope: LazyItemScope,
) {
    // A question with no entry in the answers map shows as an empty field. The user's first
    // keystroke then creates the entry.
    val current = advisorAnswers(answers)[question.id] ?: ""
    OutlinedTextField(
        value = current,
        onValueChange = { updateAnswer(question, answers, it) },
        modifier = Modifier.fillMaxWidth(),
        label = { QuestionPrompt(question) },
    )
}

private fun updateAnswer(question: AdvisorQuestion, answers: MutableState<Map<String, String>>, value: String) {
    // Copies the stored map, so the map held in state is not changed in place. Only this
    // question's key is overwritten before the new map is passed to `setAnswers`.
    val current = advisorAnswers(answers).toMutableMap()
    current[question.id] = value
    setAnswers(answers, current)
}

@Composable
private fun QuestionPrompt(question: AdvisorQuestion) { Text(question.prompt) }

@Composable
internal fun SaveAnswersButton(
    scope: CoroutineScope, container: AppContainer, saving: MutableState<Boolean>,
    bundle: MutableState<AdvisorBundle?>, message: MutableState<String?>, answers: MutableState<Map<String, String>>,
    refreshing: MutableState<Boolean>, error: MutableState<String?>,
    itemScope: LazyItemScope,
) {
    // Enabled only while no save is running and a bundle is loaded. While the bundle is null, for
    // example before it arrives, the answers cannot be saved.
    Button(
        onClick = { saveAnswers(scope, container, saving, bundle, message, answers, refreshing, error) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !advisorSaving(saving) && getBundle(bundle) != null,
    ) { SaveButtonLabel(saving) }
}

private fun saveAnswers(
    scope: CoroutineScope, container: AppContainer, saving: MutableState<Boolean>,
    bundle: MutableState<AdvisorBundle?>, message: MutableState<String?>, answers: MutableState<Map<String, String>>,
    refreshing: MutableState<Boolean>, error: MutableState<String?>,
) {
    // The saving flag is set before the launch, so the button disables on the next recomposition
    // and a second tap cannot start a parallel save. Any earlier message is cleared so it does not
    // show alongside the new attempt.
    setAdvisorSaving(saving, true); setAdvisorMessage(message, null)
    scope.launch { advisorSave(container, answers, message, refreshing, error, bundle, saving) }
}

@Composable
private fun RowScope.SaveButtonLabel(saving: MutableState<Boolean>) {
    Text(if (advisorSaving(saving)) "Saving…" else "Save answers")
}

@Composable
internal fun ChatMessageRow(message: ChatMessage, itemScope: LazyItemScope) {
    // Only the exact role "user" is labelled "You". Any other role, including unexpected values,
    // is shown as "Advisor".
    TwoLineRow(if (message.role == "user") "You" else "Advisor", message.content, "")
}

@Composable
internal fun ChatInputField(chatInput: MutableState<String>, itemScope: LazyItemScope) {
    val input = advisorChatInput(chatInput)
    OutlinedTextField(
        value = input, onValueChange = { updateChatInput(chatInput, it) }, modifier = Modifier.fillMaxWidth(),
        label = { Text("Message") })
}

private fun updateChatInput(chatInput: MutableState<String>, value: String) {
    setAdvisorChatInput(chatInput, value)
}

@Composable
internal fun SendButton(
    scope: CoroutineScope, container: AppContainer, chatting: MutableState<Boolean>,
    chatInput: MutableState<String>, chatHistory: MutableState<List<ChatMessage>>,
    error: MutableState<String?>, itemScope: LazyItemScope,
) {
    Button(
        onClick = { sendChatMessage(scope, chatInput, chatting, chatHistory, container, error) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !advisorChatting(chatting) && advisorChatInput(chatInput).isNotBlank(),
    ) { SendButtonLabel(chatting) }
}

private fun sendChatMessage(
    scope: CoroutineScope, chatInput: MutableState<String>, chatting: MutableState<Boolean>,
    chatHistory: MutableState<List<ChatMessage>>, container: AppContainer, error: MutableState<String?>,
) {
    // Trimmed text is what gets sent and stored. The field is cleared before the request starts,
    // so it empties at once even while the reply is pending.
    val message = advisorChatInput(chatInput).trim()
    setAdvisorChatInput(chatInput, ""); setAdvisorChatting(chatting, true)
    // The request gets the history as it was before this message was appended.
    val priorHistory = getChatHistory(chatHistory)
    // The user's message appears in the history right away, before the request has run.
    setAdvisorChatHistory(chatHistory, priorHistory + ChatMessage("user", message))
    scope.launch { advisorChatSend(container, message, priorHistory, chatHistory, error, chatting) }
}

@Composable
private fun RowScope.SendButtonLabel(chatting: MutableState<Boolean>) {
    Text(if (advisorChatting(chatting)) "Sending…" else "Send")
}
