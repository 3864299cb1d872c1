/*
 * Builds the shared data objects once, top to bottom, so each constructor gets the already-built
 * token store, cache and API client it needs.
 */
package com.valvinor.finances.nativeapp.data

import android.content.Context

/**
 * Lightweight dependency holder for the app process.
 */
class AppContainer(context: Context) {
    private val appContext = context.applicationContext

    val tokenStore = TokenStore(appContext)
    val cache = CacheStore(appContext)
    val api: CopperApiClient = CopperApiClient(tokenStore)
    val offline = OfflineAwareRepository(api, cache, tokenStore)
    val session = SessionRepository(api, tokenStore)
}
