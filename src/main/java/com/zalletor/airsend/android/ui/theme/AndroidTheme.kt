package com.zalletor.airsend.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Teal = Color(0xFF00796B)
private val LightTeal = Color(0xFF4DB6AC)

/**
 * The app's Material theme: light or dark with the system. With highContrast the colours are plain
 * black and white; with dynamicButtons the buttons take the lighter teal in the dark theme,
 * otherwise they keep the same teal in both.
 */
@Composable
fun AndroidTheme(
    dynamicButtons: Boolean = true,
    highContrast: Boolean = false,
    content: @Composable () -> Unit,
) {
    val dark = isSystemInDarkTheme()
    val colors = when {
        highContrast && dark -> darkColors(primary = Color.White, onPrimary = Color.Black, background = Color.Black, surface = Color.Black)
        highContrast -> lightColors(primary = Color.Black, onPrimary = Color.White, background = Color.White, surface = Color.White)
        dark -> darkColors(primary = if (dynamicButtons) LightTeal else Teal, secondary = LightTeal)
        else -> lightColors(primary = Teal, secondary = LightTeal)
    }
    MaterialTheme(colors = colors, content = content)
}
