/*
 * Supplies the app's Material 3 colors: one copper accent shared by a dark slate palette and a
 * light warm palette, and CopperTheme picks between them from the system dark-mode setting for
 * everything composed inside it.
 */
package com.valvinor.finances.nativeapp.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Copper = Color(0xFFC87941)

private val SlateBg = Color(0xFF0F172A)
private val SlateCard = Color(0xFF1E293B)
private val Cream = Color(0xFFF8FAFC)

/**
 * Only the roles named here are set, so every other color role keeps the Material 3 default for
 * its scheme.
 */
private val DarkColors = darkColorScheme(
    primary = Copper,
    onPrimary = Color.White,
    secondary = Copper,
    background = SlateBg,
    onBackground = Cream,
    surface = SlateCard,
    onSurface = Cream
)

private val LightColors = lightColorScheme(
    primary = Copper,
    onPrimary = Color.White,
    secondary = Copper,
    background = Color(0xFFF1EDE8),
    onBackground = Color(0xFF1C1917),
    surface = Color.White,
    onSurface = Color(0xFF1C1917)
)

@Composable
fun CopperTheme(content: @Composable () -> Unit) {
    // Read on each composition, so the scheme follows the current system setting.
    val dark = isSystemInDarkTheme()
    MaterialTheme(
        colorScheme = if (dark) DarkColors else LightColors,
        content = content
    )
}
