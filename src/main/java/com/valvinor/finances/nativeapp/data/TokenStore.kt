/*
 * Persists the auth token, active entity id, self contact id and pinned navigation routes in one
 * Preferences DataStore, all as strings. Ints are written as decimal strings and read with
 * toIntOrNull, so a malformed value reads as null. The setters remove the key on null, blank or
 * non-positive input rather than storing it.
 */
package com.valvinor.finances.nativeapp.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Every TokenStore instance uses this one file, so clear() wipes all four keys, not only the
 * token.
 */
private val Context.dataStore by preferencesDataStore(name = "copper_native_auth")

class TokenStore(private val context: Context) {
    private val tokenKey = stringPreferencesKey("auth_token")
    private val entityKey = stringPreferencesKey("active_entity_id")
    // Contact id that represents the current user. Null = unknown.
    private val selfContactKey = stringPreferencesKey("self_contact_id")
    // Pinned navigation destinations: up to 4 comma-separated route keys.
    // Not scoped to the active entity. Null = never set.
    private val pinsKey = stringPreferencesKey("nav_pins")

    // Emits the stored token, or null when absent, and emits again after each edit.
    val tokenFlow: Flow<String?> = context.dataStore.data.map { it[tokenKey] }

    suspend fun getToken(): String? = context.dataStore.data.first()[tokenKey]

    suspend fun setToken(token: String?) {
        context.dataStore.edit { prefs ->
            if (token.isNullOrBlank()) prefs.remove(tokenKey) else prefs[tokenKey] = token
        }
    }

    suspend fun getEntityId(): Int? = context.dataStore.data.first()[entityKey]?.toIntOrNull()

    suspend fun setEntityId(id: Int?) {
        context.dataStore.edit { prefs ->
            if (id == null || id < 1) prefs.remove(entityKey) else prefs[entityKey] = id.toString()
        }
    }

    suspend fun getSelfContactId(): Int? = context.dataStore.data.first()[selfContactKey]?.toIntOrNull()

    suspend fun setSelfContactId(id: Int?) {
        context.dataStore.edit { prefs ->
            if (id == null || id < 1) prefs.remove(selfContactKey) else prefs[selfContactKey] = id.toString()
        }
    }

    suspend fun getPinnedRoutes(): List<String>? {
        // Null means never set, while a stored blank string means an empty pin list; for example
        // "a, ,b" reads as [a, b].
        val raw = context.dataStore.data.first()[pinsKey] ?: return null
        if (raw.isBlank()) return emptyList()
        return raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }.take(4)
    }

    suspend fun setPinnedRoutes(routes: List<String>) {
        // Duplicates are dropped before the cap, so [x, y, x, z, w, v] stores "x,y,z,w".
        context.dataStore.edit { it[pinsKey] = routes.distinct().take(4).joinToString(",") }
    }

    suspend fun clear() {
        context.dataStore.edit { it.clear() }
    }
}
