/*
 * Shows a full-width card with a fixed offline notice in the theme's secondary container colours,
 * and only when the caller reports that the data came from the cache.
 */
package com.valvinor.finances.nativeapp.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Tells the user the figures below came from the offline cache; shows nothing otherwise. */
@Composable
fun OfflineBanner(fromCache: Boolean) {
    // The early return emits nothing at all, so the banner takes no space in the layout when the
    // data is live.
    if (!fromCache) return
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
        ),
    ) {
        Text("Offline: showing saved data", modifier = Modifier.padding(12.dp))
    }
}
