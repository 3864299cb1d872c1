/*
 * Builds a chip row from the tab list and selected tab that SectionNav derives from the route and
 * the two visibility flags. Clicking a chip only reports that tab's route through onNavigate, and
 * the highlight changes only when the caller passes a new route back in.
 */
package com.valvinor.finances.nativeapp.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valvinor.finances.nativeapp.ui.SectionNav
import com.valvinor.finances.nativeapp.ui.SectionTab

/**
 * Sub-destination bar: a horizontally scrolling row of chips for the tabs of
 * the current route's section. Shows nothing when the route has no tabs.
 */
@Composable
fun SectionSubNav(
    route: String,
    showCompany: Boolean,
    showEmployee: Boolean,
    onNavigate: (String) -> Unit,
) {
    // A null result returns before any Row is emitted, but an empty list still draws an empty
    // padded row.
    val tabs = SectionNav.tabsForRoute(route, showCompany, showEmployee) ?: return
    // When this is null, no chip is marked selected.
    val current = SectionNav.selectedTab(route, tabs)
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Selection is matched by route string, so two tabs sharing a route would both appear
        // selected.
        tabs.forEach { tab ->
            FilterChip(
                selected = current?.route == tab.route,
                onClick = { onNavigate(tab.route) },
                label = { Text(tab.label) },
            )
        }
    }
}
