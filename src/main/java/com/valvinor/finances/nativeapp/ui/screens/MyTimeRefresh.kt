package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.data.AppContainer
import com.valvinor.finances.nativeapp.data.TimeEntryInfo

/**
 * Reloads the entries for the from–to range by calling loadTimeEntries, with refreshing passed as its
 * busy flag.
 */
internal suspend fun myTimeRefresh(
    container: AppContainer,
    from: String,
    to: String,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    entries: MutableState<List<TimeEntryInfo>>,
) {
    loadTimeEntries(
        container,
        from,
        to,
        refreshing,
        error,
        entries,
    )
}
