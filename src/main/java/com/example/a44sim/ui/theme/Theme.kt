/*
 * Defines a dark and a light palette, copies a few of their roles into Material color schemes, and
 * AppTheme picks one matching pair from the darkTheme flag. It tints the system bars after each
 * composition, then provides the palette through LocalSimColors and wraps content in
 * MaterialTheme, so composables can read either source and see matching colors.
 */
package com.example.a44sim.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontFamily
import androidx.core.view.WindowCompat

val DarkSimColors = SimColors(
    bg = Color(0xFF0C0C0D),
    surface = Color(0xFF151517),
    surface2 = Color(0xFF1E1E21),
    border = Color(0x17FFFFFF),
    text = Color(0xFFF3F2EF),
    muted = Color(0xFF8C8C92),
    accent = Color(0xFFE9A93C),
    accentSurface = Color(0x21E9A93C),
    accentForeground = Color(0xFF17130A),
    success = Color(0xFF5BC08F),
    danger = Color(0xFFEA6B62),
    isDark = true,
)

val LightSimColors = SimColors(
    bg = Color(0xFFF6F5F1),
    surface = Color(0xFFFFFFFF),
    surface2 = Color(0xFFEFEDE7),
    border = Color(0x1A000000),
    text = Color(0xFF16161A),
    muted = Color(0xFF68686E),
    accent = Color(0xFFA6700C),
    accentSurface = Color(0x1CA6700C),
    accentForeground = Color(0xFFFFFFFF),
    success = Color(0xFF1E8A5F),
    danger = Color(0xFFC4362E),
    isDark = false,
)

/**
 * Composables read outside AppTheme get the dark palette; being static, changing the provided
 * value recomposes the whole subtree instead of tracking reads.
 */
val LocalSimColors = staticCompositionLocalOf { DarkSimColors }

val AppMonoFont = FontFamily.Monospace

/**
 * Only primary, background, surface and their on-colors are mapped; other Material roles keep the
 * scheme builder's defaults.
 */
private val materialDark = darkColorScheme(
    primary = DarkSimColors.accent,
    onPrimary = DarkSimColors.accentForeground,
    background = DarkSimColors.bg,
    onBackground = DarkSimColors.text,
    surface = DarkSimColors.surface,
    onSurface = DarkSimColors.text,
)

private val materialLight = lightColorScheme(
    primary = LightSimColors.accent,
    onPrimary = LightSimColors.accentForeground,
    background = LightSimColors.bg,
    onBackground = LightSimColors.text,
    surface = LightSimColors.surface,
    onSurface = LightSimColors.text,
)

@Composable
fun AppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Both choices hang on the same flag, so the custom palette and the Material scheme never
    // disagree.
    val simColors = if (darkTheme) DarkSimColors else LightSimColors
    val materialScheme = if (darkTheme) materialDark else materialLight

    val view = LocalView.current
    // Previews have no real Activity window, so the bar tinting is skipped there.
    if (!view.isInEditMode) {
        // Tint the system bars to match the theme.
        SideEffect {
            // The view's context has to be an Activity itself for this cast to succeed.
            val window = (view.context as Activity).window
            val argbBg = simColors.bg.toArgb()
            window.statusBarColor = argbBg
            window.navigationBarColor = simColors.surface.toArgb()
            WindowCompat.getInsetsController(window, view).apply {
                // Light bar appearance means dark icons, so the light theme gets dark icons for
                // contrast.
                isAppearanceLightStatusBars = !darkTheme
                isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }

    // The palette is provided outside MaterialTheme so content sees both.
    CompositionLocalProvider(LocalSimColors provides simColors) {
        MaterialTheme(
            colorScheme = materialScheme,
            content = content,
        )
    }
}
