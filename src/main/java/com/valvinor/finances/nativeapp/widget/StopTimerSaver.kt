/*
 * Turns the stop-timer form states into one time entry dated today, then shows a toast and closes
 * the activity; on failure the activity stays open with the message in error. saving is true for
 * the whole call and error is cleared first, so the form shows only the latest attempt's result.
 */
package com.valvinor.finances.nativeapp.widget

import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.valvinor.finances.nativeapp.CopperApp
import java.time.LocalDate
import java.time.format.DateTimeFormatter

suspend fun saveEntry(
    app: CopperApp,
    activity: WidgetStopTimerActivity,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    contactId: MutableIntState,
    hours: MutableState<String>,
    notes: MutableState<String>,
    vendorId: MutableIntState,
    itemId: MutableIntState,
    billable: MutableState<Boolean>,
) = StopTimerSaver(app, activity, saving, error, contactId, hours, notes, vendorId, itemId, billable).save()

class StopTimerSaver(
    private val app: CopperApp,
    private val activity: WidgetStopTimerActivity,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val contactId: MutableIntState,
    private val hoursText: MutableState<String>,
    private val notes: MutableState<String>,
    private val vendorId: MutableIntState,
    private val itemId: MutableIntState,
    private val billable: MutableState<Boolean>,
) {
    suspend fun save() {
        saving.value = true
        error.value = null
        try {
            // This return still runs the finally block, so saving goes back to false.
            if (contactId.intValue <= 0) {
                error.value = "No worker linked to your account."
                return
            }
            // '1.5' parses to 1.5, but blank text or '1,5' gives null, and the thrown message
            // 'Enter hours' ends up in error.
            val hours = hoursText.value.toDoubleOrNull() ?: throw IllegalStateException("Enter hours")
            // Ids of 0 or less go out as null, blank notes become 'Timer', and billable is sent as
            // false without a vendor, e.g. billable true with vendorId 0 gives false.
            app.container.api.createTimeEntry(
                contactId = contactId.intValue,
                entryDate = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE),
                hours = hours,
                description = notes.value.trim().ifBlank { "Timer" },
                vendorId = vendorId.intValue.takeIf { it > 0 },
                itemId = itemId.intValue.takeIf { it > 0 },
                isBillable = billable.value && vendorId.intValue > 0,
            )
            Toast.makeText(activity, "Time saved", Toast.LENGTH_SHORT).show()
            // Reached only after createTimeEntry returns without throwing.
            activity.finish()
        } catch (t: Exception) {
            error.value = t.message
        } finally {
            saving.value = false
        }
    }
}
