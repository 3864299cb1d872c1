/*
 * Persists JSON strings in one app-wide preferences DataStore and records the current time of each
 * write under a companion key. put sets both entries in a single edit, so they change together.
 * get and timestamp each read the first emitted snapshot of the data. clearAll removes every
 * entry, timestamps included.
 */
package com.valvinor.finances.nativeapp.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

private val Context.cacheDataStore by preferencesDataStore(name = "copper_native_cache")

/**
 * Stores JSON strings in a preferences DataStore, each with its write time
 * under `"<key>_ts"`. Keys have the form `"<entityId>:<endpoint>"`.
 */
class CacheStore(private val context: Context) {
    suspend fun put(key: String, json: String) {
        context.cacheDataStore.edit { prefs ->
            prefs[stringPreferencesKey(key)] = json
            prefs[longPreferencesKey("${key}_ts")] = System.currentTimeMillis()
        }
    }

    suspend fun get(key: String): String? {
        val prefs = context.cacheDataStore.data.first()
        return prefs[stringPreferencesKey(key)]
    }

    suspend fun timestamp(key: String): Long? {
        val prefs = context.cacheDataStore.data.first()
        return prefs[longPreferencesKey("${key}_ts")]
    }

    suspend fun clearAll() {
        context.cacheDataStore.edit { it.clear() }
    }

    // A null entityId becomes 0, so cacheKey(null, "x") and cacheKey(0, "x") both give "0:x".
    fun cacheKey(entityId: Int?, endpoint: String) = "${entityId ?: 0}:$endpoint"
}
