/*
 * Hands the pinned route list to the container's token store, suspending until it returns.
 */
package com.valvinor.finances.nativeapp.ui

import com.valvinor.finances.nativeapp.data.AppContainer

internal suspend fun setPinnedRoutesAction(container: AppContainer, next: List<String>) {
    container.tokenStore.setPinnedRoutes(next)
}
