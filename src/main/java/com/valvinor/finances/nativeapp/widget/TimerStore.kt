/*
 * Persists a single timer in private SharedPreferences and moves it between phases. start, pause,
 * resume and stopAndReset each write the phase, accumulated time and start mark together in one
 * synchronous commit. snapshot turns those keys back into a TimerSnapshot. Elapsed time is derived
 * from stored values rather than counted, so nothing has to run while time passes.
 */
package com.valvinor.finances.nativeapp.widget

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock

class TimerStore(context: Context) {
    private val prefs =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun snapshot(): TimerSnapshot {
        val phaseRaw = prefs.getString(KEY_PHASE, TimerPhase.Idle.name) ?: TimerPhase.Idle.name
        // Any stored phase name other than Running or Paused, including a missing key, reads as
        // Idle.
        val phase =
            when (phaseRaw) {
                TimerPhase.Running.name -> TimerPhase.Running
                TimerPhase.Paused.name -> TimerPhase.Paused
                else -> TimerPhase.Idle
            }
        // An id that is missing, not numeric, or zero or below becomes null, and a blank name
        // likewise becomes null.
        val entityId = prefs.getString(KEY_ENTITY_ID, null)?.toIntOrNull()?.takeIf { it > 0 }
        val entityName = prefs.getString(KEY_ENTITY_NAME, null)?.takeIf { it.isNotBlank() }
        return TimerSnapshot(
            phase = phase,
            entityId = entityId,
            entityName = entityName,
            accumulatedMs = prefs.getLong(KEY_ACCUMULATED, 0L),
            runningSinceElapsed = prefs.getLong(KEY_RUNNING_SINCE, 0L),
        )
    }

    /**
     * Entity keys are kept apart from the timing keys, so start and stopAndReset leave the chosen
     * entity in place.
     */
    fun setEntity(
        id: Int,
        name: String,
    ) {
        prefs.edit()
            .putString(KEY_ENTITY_ID, id.toString())
            .putString(KEY_ENTITY_NAME, name)
            .commit()
    }

    /**
     * Restarts from zero whatever the current phase, discarding any paused or running time.
     */
    fun start() {
        val now = SystemClock.elapsedRealtime()
        prefs.edit()
            .putString(KEY_PHASE, TimerPhase.Running.name)
            .putLong(KEY_ACCUMULATED, 0L)
            .putLong(KEY_RUNNING_SINCE, now)
            .commit()
    }

    fun pause() {
        val snap = snapshot()
        if (snap.phase != TimerPhase.Running) return
        // Folds the live interval into accumulatedMs and clears the start mark, so later snapshots
        // report a fixed total.
        val elapsed = snap.elapsedMs()
        prefs.edit()
            .putString(KEY_PHASE, TimerPhase.Paused.name)
            .putLong(KEY_ACCUMULATED, elapsed)
            .putLong(KEY_RUNNING_SINCE, 0L)
            .commit()
    }

    fun resume() {
        val snap = snapshot()
        if (snap.phase != TimerPhase.Paused) return
        // accumulatedMs is left as it is and only a new start mark is set, so elapsed time
        // continues from the paused total; calls in other phases return early.
        val now = SystemClock.elapsedRealtime()
        prefs.edit()
            .putString(KEY_PHASE, TimerPhase.Running.name)
            .putLong(KEY_RUNNING_SINCE, now)
            .commit()
    }

    /** Returns final elapsed ms before reset. */
    fun stopAndReset(): Long {
        // The total is read before clearing so the caller gets the last value; on an Idle timer
        // this is just the stored accumulated time.
        val elapsed = snapshot().elapsedMs()
        prefs.edit()
            .putString(KEY_PHASE, TimerPhase.Idle.name)
            .putLong(KEY_ACCUMULATED, 0L)
            .putLong(KEY_RUNNING_SINCE, 0L)
            .commit()
        return elapsed
    }

    companion object {
        /**
         * Renaming this file or any key below makes earlier saved timer state unreachable.
         */
        private const val PREFS = "copper_quick_timer_v2"
        private const val KEY_PHASE = "phase"
        private const val KEY_ENTITY_ID = "entity_id"
        private const val KEY_ENTITY_NAME = "entity_name"
        private const val KEY_ACCUMULATED = "accumulated_ms"
        private const val KEY_RUNNING_SINCE = "running_since_elapsed"
    }
}
