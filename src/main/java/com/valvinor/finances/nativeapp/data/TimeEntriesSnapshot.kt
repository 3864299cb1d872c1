package com.valvinor.finances.nativeapp.data

/** Time entries together with the self contact and edit permission. */
data class TimeEntriesSnapshot(
    val entries: List<TimeEntryInfo>,
    /** Contact id of the user's own contact, if any. */
    val selfContactId: Int?,
    /** Whether entries may be created or edited. */
    val canEdit: Boolean,
)
