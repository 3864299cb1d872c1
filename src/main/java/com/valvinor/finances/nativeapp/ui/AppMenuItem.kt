/*
 * One menu entry: its route, label, optional access key and My time flag.
 */
package com.valvinor.finances.nativeapp.ui

data class AppMenuItem(
    val route: String,
    val label: String,
    val section: String? = null,
    val requiresMyTime: Boolean = false,
)
