/*
 * One menu group with an optional access key, a My time flag and its items.
 */
package com.valvinor.finances.nativeapp.ui

data class AppMenuSection(
    val id: String,
    val label: String,
    val section: String? = null,
    val requiresMyTime: Boolean = false,
    val items: List<AppMenuItem>,
)
