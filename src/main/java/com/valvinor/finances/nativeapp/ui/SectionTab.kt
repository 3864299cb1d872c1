/*
 * Pairs a navigation route with the label shown on its tab.
 */
package com.valvinor.finances.nativeapp.ui

data class SectionTab(val route: String, val label: String)
