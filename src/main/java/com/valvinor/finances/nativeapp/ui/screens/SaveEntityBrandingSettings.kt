/*
 * Saves entity settings through the API, passes the returned entity list to the caller's callback,
 * then reports success and reloads the branding block. Any failure's message goes to error
 * instead.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState

import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.EntityInfo
import com.valvinor.finances.nativeapp.data.EntitySettings

internal suspend fun saveEntityBrandingSettings(
	container: AppContainer,
	settings: EntitySettings,
	onEntitiesChanged: suspend (List<EntityInfo>) -> Unit,
	message: MutableState<String?>,
	refreshing: MutableState<Boolean>,
	error: MutableState<String?>,
	settingsState: MutableState<EntitySettings?>,
	saving: MutableState<Boolean>
) {
	try {
		val updated = container.api.saveEntitySettings(settings)
		onEntitiesChanged(updated)
		// Reached only when the save and the callback both finish without throwing.
		message.value = "Saved"
		loadEntityBrandingBlock(container, refreshing, error, settingsState)
	} catch (e: Exception) {
		error.value = e.message
	} finally {
		// Cleared in finally, so a failed save also ends the saving state.
		saving.value = false
	}
}
