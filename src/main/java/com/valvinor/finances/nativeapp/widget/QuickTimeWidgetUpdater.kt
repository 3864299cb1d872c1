/*
 * Builds the Quick Time widget's RemoteViews from the timer store's current snapshot and pushes
 * them to the AppWidgetManager. The entity label always opens the picker. The rest switches by
 * phase: idle shows a lone start button, while running and paused show a pause or resume toggle, a
 * stop button and a chronometer that ticks only while running. Each button is a broadcast back to
 * QuickTimeWidgetProvider, kept distinct per widget and per action.
 */
package com.valvinor.finances.nativeapp.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import com.valvinor.finances.nativeapp.R

object QuickTimeWidgetUpdater {

    fun updateAll(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        // Lists every placed instance of this provider; with none placed, nothing is drawn.
        val ids = manager.getAppWidgetIds(ComponentName(context, QuickTimeWidgetProvider::class.java))
        ids.forEach { update(context, manager, it) }
    }

    fun update(context: Context, mgr: AppWidgetManager, appWidgetId: Int) {
        // A fresh snapshot is read on every call, so the views show whatever the timer store holds
        // at redraw time.
        val snap = TimerStore(context).snapshot()
        val views = RemoteViews(context.packageName, R.layout.quick_time_widget)

        // A null entity name shows the placeholder text instead.
        views.setTextViewText(R.id.entity_label, "${snap.entityName ?: "Select entity"} ▾")
        views.setOnClickPendingIntent(
            R.id.entity_label,
            actionPendingIntent(context, QuickTimeWidgetProvider.ACTION_PICK_ENTITY, appWidgetId, 1)
        )

        when (snap.phase) {
            TimerPhase.Idle -> {
                views.setViewVisibility(R.id.btn_start, View.VISIBLE)
                // Hiding the container hides the toggle and stop buttons together.
                views.setViewVisibility(R.id.controls_active, View.GONE)
                views.setOnClickPendingIntent(
                    R.id.btn_start,
                    actionPendingIntent(context, QuickTimeWidgetProvider.ACTION_START, appWidgetId, 2)
                )
            }
            TimerPhase.Running -> {
                views.setViewVisibility(R.id.btn_start, View.GONE)
                views.setViewVisibility(R.id.controls_active, View.VISIBLE)
                views.setTextViewText(R.id.btn_toggle, "Pause")
                views.setOnClickPendingIntent(
                    R.id.btn_toggle,
                    actionPendingIntent(context, QuickTimeWidgetProvider.ACTION_PAUSE, appWidgetId, 3)
                )
                views.setOnClickPendingIntent(
                    R.id.btn_stop,
                    actionPendingIntent(context, QuickTimeWidgetProvider.ACTION_STOP, appWidgetId, 4)
                )
                // The chronometer counts up from a base in the elapsedRealtime timebase, showing
                // the time since that base.
                views.setChronometer(R.id.timer, snap.chronometerBase(), null, true)
            }
            TimerPhase.Paused -> {
                views.setViewVisibility(R.id.btn_start, View.GONE)
                views.setViewVisibility(R.id.controls_active, View.VISIBLE)
                views.setTextViewText(R.id.btn_toggle, "Resume")
                views.setOnClickPendingIntent(
                    R.id.btn_toggle,
                    actionPendingIntent(context, QuickTimeWidgetProvider.ACTION_RESUME, appWidgetId, 5)
                )
                // Stop keeps offset 4 in both phases, so both phases share the same PendingIntent.
                views.setOnClickPendingIntent(
                    R.id.btn_stop,
                    actionPendingIntent(context, QuickTimeWidgetProvider.ACTION_STOP, appWidgetId, 4)
                )
                // A base of now minus accumulatedMs makes the frozen chronometer show exactly the
                // accumulated time; 90,000 ms accumulated shows 01:30.
                views.setChronometer(R.id.timer, SystemClock.elapsedRealtime() - snap.accumulatedMs, null, false)
            }
        }

        // This replaces the widget's whole views, so each call sets every visibility, text and
        // listener the phase needs.
        mgr.updateAppWidget(appWidgetId, views)
    }

    private fun actionPendingIntent(
        context: Context,
        action: String,
        appWidgetId: Int,
        requestCodeOffset: Int,
    ): PendingIntent {
        val intent = Intent(context, QuickTimeWidgetProvider::class.java).apply {
            this.action = action
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // The per-action, per-widget data URI makes the intents differ for intent matching,
            // which ignores extras, so two widgets or two actions never share one PendingIntent.
            data = Uri.parse("copper-widget://$action/$appWidgetId")
        }
        // Request codes are appWidgetId times 10 plus the offset; widget 7 gets 71 for the picker,
        // 72 for start and 73 for pause. Offsets 1 to 5 stay below 10, so codes of neighboring
        // widgets never overlap. FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
        return PendingIntent.getBroadcast(
            context,
            appWidgetId * 10 + requestCodeOffset,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
