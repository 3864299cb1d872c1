/*
 * Turns the widget's button broadcasts into timer-store changes or screen launches, then redraws
 * the widgets. Only actions carrying the private prefix are handled here; each runs on a new
 * thread while the broadcast is held open by goAsync and released in a finally block.
 */
package com.valvinor.finances.nativeapp.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.runBlocking

/**
 * Quick Time home-screen widget: an [AppWidgetProvider] rendering a small timer
 * board. Action PendingIntents are broadcasts back to this provider; the work
 * they trigger (API resolution, screen launches) runs off the receiver thread
 * via [goAsync].
 */
class QuickTimeWidgetProvider : AppWidgetProvider() {

    /**
     * Called with the ids the system wants refreshed; each is redrawn from the current timer
     * snapshot.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { QuickTimeWidgetUpdater.update(context, appWidgetManager, it) }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // System widget broadcasts such as APPWIDGET_UPDATE lack the prefix, so they go to the
        // base class, which dispatches them to onUpdate and the other callbacks.
        if (action == null || !action.startsWith(ACTION_PREFIX)) {
            super.onReceive(context, intent)
            return
        }

        // The pending result must be finished exactly once; the finally below does that even when
        // a branch throws.
        val pending = goAsync()
        Thread {
            try {
                // A prefixed action matching none of the five constants runs no branch and only
                // finishes the pending result.
                when (action) {
                    ACTION_PICK_ENTITY -> {
                        // FLAG_ACTIVITY_NEW_TASK is required because a receiver context is not an
                        // Activity.
                        context.startActivity(
                            Intent(context, WidgetEntityPickerActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        )
                    }
                    ACTION_START -> {
                        // Any failure to resolve an entity, such as no network or no entities, is
                        // swallowed, so the timer still starts, possibly with no entity chosen.
                        runCatching { runBlocking { ensureEntity(context) } }
                        TimerStore(context).start()
                        QuickTimeWidgetUpdater.updateAll(context)
                    }
                    ACTION_PAUSE -> {
                        TimerStore(context).pause()
                        QuickTimeWidgetUpdater.updateAll(context)
                    }
                    ACTION_RESUME -> {
                        TimerStore(context).resume()
                        QuickTimeWidgetUpdater.updateAll(context)
                    }
                    ACTION_STOP -> {
                        // The widgets are redrawn before the stop screen opens, so they already
                        // show the idle state; the returned value travels to that screen as
                        // elapsed milliseconds.
                        val elapsed = TimerStore(context).stopAndReset()
                        QuickTimeWidgetUpdater.updateAll(context)
                        context.startActivity(
                            Intent(context, WidgetStopTimerActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .putExtra(WidgetStopTimerActivity.EXTRA_ELAPSED_MS, elapsed)
                        )
                    }
                }
            } finally {
                pending.finish()
            }
        }.start()
    }

    companion object {
        /**
         * The prefix keeps these actions apart from the system's widget actions in onReceive.
         */
        private const val ACTION_PREFIX = "com.valvinor.finances.native.widget."
        const val ACTION_PICK_ENTITY = "${ACTION_PREFIX}PICK_ENTITY"
        const val ACTION_START = "${ACTION_PREFIX}START"
        const val ACTION_PAUSE = "${ACTION_PREFIX}PAUSE"
        const val ACTION_RESUME = "${ACTION_PREFIX}RESUME"
        const val ACTION_STOP = "${ACTION_PREFIX}STOP"
    }
}
