/*
 * Holds one read of the stored timer state and works out elapsed time against
 * SystemClock.elapsedRealtime; chronometerBase and formatElapsed both build on elapsedMs, so they
 * agree for the same nowElapsed.
 */
package com.valvinor.finances.nativeapp.widget

import android.os.SystemClock
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.ranges.coerceAtLeast

data class TimerSnapshot(
    val phase: TimerPhase,
    val entityId: Int?,
    val entityName: String?,
    /** Elapsed millis accumulated before [runningSinceElapsed] (SystemClock.elapsedRealtime). */
    val accumulatedMs: Long,
    /** Phase start in SystemClock.elapsedRealtime when [phase] is Running; else 0. */
    val runningSinceElapsed: Long,
) {
    fun elapsedMs(nowElapsed: Long = SystemClock.elapsedRealtime()): Long =
        when {
            // Live time is added only when running with a recorded start; e.g. accumulated 5000,
            // start 1000 and now 4000 give 8000, and a now earlier than the start adds zero.
            phase == TimerPhase.Running && runningSinceElapsed > 0 ->
                accumulatedMs + (nowElapsed - runningSinceElapsed).coerceAtLeast(0L)
            else -> accumulatedMs
        }

    /** `chronometerBase` for a chronometer counting up: now minus elapsed time. */
    fun chronometerBase(nowElapsed: Long = SystemClock.elapsedRealtime()): Long =
        nowElapsed - elapsedMs(nowElapsed)

    fun formatElapsed(nowElapsed: Long = SystemClock.elapsedRealtime()): String {
        // Truncates to whole seconds; e.g. 3725 s shows as 1:02:05, while 65 s shows as 01:05
        // because the hour field is dropped below one hour.
        val totalSec = TimeUnit.MILLISECONDS.toSeconds(elapsedMs(nowElapsed)).coerceAtLeast(0)
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        return if (h > 0) {
            String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        } else {
            String.format(Locale.US, "%02d:%02d", m, s)
        }
    }
}
