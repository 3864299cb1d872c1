/*
 * Wraps a padded LazyColumn in a Material 3 pull-to-refresh box. The caller owns both the
 * refreshing flag and the reload callback, and the box only draws the indicator and reports the
 * pull gesture.
 */
package com.valvinor.finances.nativeapp.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A padded lazy list with pull-to-refresh. Screens whose content needs no reload pass
 * `refreshing = false` and an empty onRefresh.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RefreshList(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: LazyListScope.() -> Unit,
) {
    // The indicator follows `refreshing` exactly as given and nothing here changes it, so the
    // onRefresh callback must set the flag to true and then back to false itself.
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = onRefresh,
        modifier = modifier.fillMaxSize(),
    ) {
        // The padding is applied as contentPadding rather than as a modifier, so items scroll
        // through the padded edges instead of being clipped at them.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            content = content,
        )
    }
}
