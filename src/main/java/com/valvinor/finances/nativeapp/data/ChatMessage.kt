/*
 * Pairs a role string with message content, compared by value as a data class.
 */
package com.valvinor.finances.nativeapp.data

data class ChatMessage(val role: String, val content: String)
