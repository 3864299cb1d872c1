/*
 * Wraps a click so it passes this entry's id to onEdit and does nothing else.
 */
package com.valvinor.finances.nativeapp.ui.screens

import com.valvinor.finances.nativeapp.data.TimeEntryInfo

internal class EditTimeEntryAction(
    private val onEdit: (Int) -> Unit,
    private val entry: TimeEntryInfo,
) : () -> Unit {
    override fun invoke() {
        onEdit(entry.id)
    }
}
