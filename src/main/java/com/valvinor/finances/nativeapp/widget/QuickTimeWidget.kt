/*
 * Helpers for the Quick Time widget. ensureEntity makes sure the timer store knows an entity by
 * resolving one from the server's nav data, then saves it in the timer store, the token store and
 * the API client. refreshQuickTimeWidgets redraws every placed widget.
 */
package com.valvinor.finances.nativeapp.widget

import android.content.Context
import com.valvinor.finances.nativeapp.CopperApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val EXTRA_OPEN_ROUTE = "copper_open_route"

suspend fun ensureEntity(context: Context) {
    val store = TimerStore(context)
    val snap = store.snapshot()
    // Skips the network only when both an id and a non-blank name are stored; an id with a blank
    // name still triggers a lookup.
    if (snap.entityId != null && !snap.entityName.isNullOrBlank()) return

    val app = context.applicationContext as CopperApp
    withContext(Dispatchers.IO) {
        val nav = app.container.api.nav()
        // Prefer the server's active entity, then the stored one, then the first available.
        val activeId = nav.activeEntityId ?: app.container.tokenStore.getEntityId()
        val entity = nav.entities.firstOrNull { it.id == activeId }
            ?: nav.entities.firstOrNull()
            ?: error("No entities available")
        store.setEntity(entity.id, entity.name)
        app.container.tokenStore.setEntityId(entity.id)
        app.container.api.setEntity(entity.id)
    }
}

fun refreshQuickTimeWidgets(context: Context) {
    QuickTimeWidgetUpdater.updateAll(context)
}
