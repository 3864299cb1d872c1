/*
 * Asks the advisor chat API to answer one user message given the prior messages, and appends the
 * reply to the shared history as an assistant message.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.ChatMessage

internal suspend fun advisorChatSend(container: AppContainer, userMsg: String, prior: List<ChatMessage>, chatHistory: MutableState<List<ChatMessage>>, error: MutableState<String?>, chatting: MutableState<Boolean>) {
    try {
        val reply = container.api.advisorChat(userMsg, prior)
        chatHistory.value = chatHistory.value + ChatMessage("assistant", reply)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        // Runs on success or failure, which ends the busy state.
        chatting.value = false
    }
}
