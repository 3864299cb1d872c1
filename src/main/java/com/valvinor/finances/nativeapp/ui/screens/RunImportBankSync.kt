/*
 * Runs the bank sync through the API and writes the outcome into Compose state: a count summary on
 * success, or the exception message on failure.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState

import com.valvinor.finances.nativeapp.data.AppContainer

internal suspend fun runImportBankSync(
	container: AppContainer,
	syncResult: MutableState<String?>,
	error: MutableState<String?>,
	syncing: MutableState<Boolean>
) {
	try {
		val r = container.api.runBankSync()
		syncResult.value = buildString {
			append("Imported: ${r.imported}, Updated: ${r.updated}, Removed: ${r.removed}")
			// The errors line is added only when the sync returned some, joined by semicolons.
			if (r.errors.isNotEmpty()) append("\nErrors: ${r.errors.joinToString("; ")}")
		}
	} catch (e: Exception) {
		error.value = e.message
	} finally {
		// Clears the flag in both outcomes, so the caller can set it true before calling.
		syncing.value = false
	}
}
