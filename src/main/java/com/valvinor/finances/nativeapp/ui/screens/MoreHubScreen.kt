/*
 * Shows a collapsible menu built from AppMenu.visibleSections. Each header opens or closes its
 * section, and each item either navigates to its route or, for the sign-out entry, calls
 * onSignOut. Which sections are open is kept locally as a set of section ids. The pinned routes
 * are owned by the caller: togglePin builds a new list and passes it back through onPinnedChange,
 * so a pin only shows once the caller supplies the updated pinnedRoutes.
 */
package com.valvinor.finances.nativeapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.valvinor.finances.nativeapp.ui.AppMenu
import com.valvinor.finances.nativeapp.ui.components.RefreshList

/**
 * Route value that marks the sign-out entry; clicking it calls onSignOut instead of onNavigate,
 * and it never gets a pin button.
 */
private const val SIGN_OUT_ROUTE = "__sign_out__"

@Composable
fun MoreHubScreen(
    sections: Map<String, String>,
    canAccessMyTime: Boolean,
    pinnedRoutes: List<String>,
    onPinnedChange: (List<String>) -> Unit,
    onNavigate: (String) -> Unit,
    onSignOut: () -> Unit = {},
) {
    // Recomputed only when sections or canAccessMyTime change, so other recompositions reuse the
    // same menu.
    val menu = remember(sections, canAccessMyTime) {
        AppMenu.visibleSections(sections, canAccessMyTime)
    }
    // Ids of open sections. It starts empty, so every section begins collapsed, and plain remember
    // keeps it only while this composable stays in the composition.
    var expanded by remember { mutableStateOf(setOf<String>()) }

    RefreshList(false, {}) {
        menu.forEach { section ->
            val open = expanded.contains(section.id)
            // The header assigns a new set with its id added or removed, which triggers
            // recomposition and shows or hides the section's items.
            item {
                TextButton(
                    onClick = {
                        expanded = if (open) expanded - section.id else expanded + section.id
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The arrow prefix reflects the open flag captured for this composition: ▾
                    // when open, ▸ when closed.
                    Text(
                        (if (open) "▾" else "▸") + "  " + section.label,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Start,
                    )
                }
            }
            // Items are emitted as list entries only while their section is open.
            if (open) {
                section.items.forEach { menuItem ->
                    val pinned = pinnedRoutes.contains(menuItem.route)
                    val pinnable = menuItem.route != SIGN_OUT_ROUTE
                    item {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 4.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            TextButton(
                                onClick = {
                                    if (menuItem.route == SIGN_OUT_ROUTE) {
                                        onSignOut()
                                    } else {
                                        onNavigate(menuItem.route)
                                    }
                                },
                                modifier = Modifier.weight(1f),
                            ) {
                                Text(
                                    menuItem.label,
                                    modifier = Modifier.fillMaxWidth(),
                                    textAlign = TextAlign.Center,
                                )
                            }
                            // Only non-sign-out items get a pin control. Its button stays enabled
                            // for an already pinned item so it can be unpinned, but unpinned items
                            // are disabled once four routes are pinned; with three pinned, every
                            // button is still active.
                            if (pinnable) {
                                IconButton(
                                    onClick = {
                                        togglePin(pinnedRoutes, onPinnedChange, menuItem.route)
                                    },
                                    enabled = pinned || pinnedRoutes.size < 4,
                                ) {
                                    Icon(
                                        if (pinned) Icons.Filled.PushPin else Icons.Outlined.PushPin,
                                        contentDescription = if (pinned) "Unpin" else "Pin",
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// At most four routes can be pinned; the sign-out entry is never pinnable.
private fun togglePin(
    pinnedRoutes: List<String>,
    onPinnedChange: (List<String>) -> Unit,
    route: String,
) {
    // Repeats the UI rule so the sign-out route cannot be pinned even if this is called directly.
    if (route == SIGN_OUT_ROUTE) return
    // Works on a copy, so the caller's list is not changed in place.
    val next = pinnedRoutes.toMutableList()
    if (next.contains(route)) {
        next.remove(route)
    } else if (next.size < 4) {
        next.add(route)
    }
    // Reached for every route except sign-out, even when nothing was added or removed.
    onPinnedChange(next)
}
