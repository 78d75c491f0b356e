package cz.torrezo.weather

import androidx.compose.ui.graphics.Color

/** The theme's fixed colour tokens. */
data class AppColors(
    val dark: Boolean,

    // surfaces & containers
    val bg: Color,          // screen background
    val tile: Color,
    val dock: Color,
    val dockBorder: Color,
    val dockShadow: Color,
    val dockField: Color,
    val sheet: Color,
    val sheetBorder: Color,
    val sheetButton: Color,
    val handle: Color,
    val outline: Color,
    // text
    val textStrong: Color,
    val text: Color,
    val textPreview: Color,
    val iconSoft: Color,
    val muted: Color,
    // accent
    val accent: Color,
    val onAccent: Color,
    val accentTint: Color,
    val dangerBg: Color,
    val dangerFg: Color,
    val error: Color,
    val scrim: Color,

    // weather tints
    val warm: Color,
    val cold: Color,
    val rain: Color,
    val snow: Color,

    // timeline band tints
    val nightBand: Color,
    val dayBand: Color,

    // chart
    val grid: Color,
    val gridStrong: Color,

    val sun: Color,
    val moon: Color,
    val cloud: Color,
    val cloudDark: Color,
)
