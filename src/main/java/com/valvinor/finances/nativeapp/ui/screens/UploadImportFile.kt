/*
 * Reads a chosen file fully into memory and uploads it as transactions for one account. On success
 * it reports the imported count and the parser used; on failure it reports the exception message.
 */
package com.valvinor.finances.nativeapp.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.valvinor.finances.nativeapp.data.AppContainer

internal suspend fun uploadImportFile(
	context: Context,
	uri: Uri,
	container: AppContainer,
	accountId: Int,
	message: MutableState<String?>,
	error: MutableState<String?>,
	uploading: MutableState<Boolean>
) {
	try {
		// When the resolver returns no stream, this throws, so the failure reaches error like any
		// other.
		val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
			?: throw IllegalStateException("Could not read file")
		// Falls back to import.csv when the Uri has no last path segment.
		val name = uri.lastPathSegment ?: "import.csv"
		val result = container.api.importTransactions(accountId, bytes, name)
		message.value = "Imported ${result.imported} transactions (${result.parser})"
	} catch (e: Exception) {
		error.value = e.message
	} finally {
		uploading.value = false
	}
}
