/*
 * Bundles every role color the UI draws with into one value, so a theme swaps the whole palette at
 * once.
 */
package com.example.a44sim.ui.theme

import androidx.compose.ui.graphics.Color

data class SimColors(
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    val border: Color,
    val text: Color,
    val muted: Color,
    val accent: Color,
    val accentSurface: Color,
    val accentForeground: Color,
    val success: Color,
    val danger: Color,
    val isDark: Boolean,
)
