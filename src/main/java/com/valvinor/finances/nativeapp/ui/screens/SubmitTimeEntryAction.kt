/*
 * Submits one time entry on the server from a coroutine, then reloads the entries for the same
 * from–to range into the shared refreshing, error and entries states.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.TimeEntryInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SubmitTimeEntryAction(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val entry: TimeEntryInfo,
    private val from: String,
    private val to: String,
    private val refreshing: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val entries: MutableState<List<TimeEntryInfo>>,
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once; the work runs in scope, so it stops if scope is cancelled first.
        scope.launch {
            try {
                container.api.submitTimeEntry(entry.id)
                // Runs only after the submit call returns, so a failed submit skips the reload.
                loadTimeEntries(container, from, to, refreshing, error, entries)
            } catch (e: Exception) {
                // Failures of either call land here and their message, possibly null, becomes the
                // error.
                error.value = e.message
            }
        }
    }
}
