/*
 * Defines the app's two colour palettes, the composition local that carries the active one, and
 * the text style builder used across the screens. Composables read LocalAppColors.current for
 * every colour. ForecastScreen provides DarkColors or LightColors at the top of the tree, so a
 * read outside any provider falls back to LightColors. appText pairs a size, weight and colour
 * with the single bundled font, and can switch on equal-width figures.
 */
package cz.torrezo.weather

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

/**
 * The light palette. DarkColors passes the same set of named fields, so switching themes only
 * swaps which object is provided and never changes which fields exist.
 */
val LightColors = AppColors(
    dark = false,
    bg = Color(0xFFF7F8FA), tile = Color(0xFFFFFFFF), dock = Color(0xFFFFFFFF),
    dockBorder = Color(0xFFE2E5EA), dockShadow = Color(0x22000000), dockField = Color(0xFFECEEF2),
    sheet = Color(0xFFFFFFFF), sheetBorder = Color(0xFFE2E5EA), sheetButton = Color(0xFFECEEF2),
    handle = Color(0xFFC8CCD4), outline = Color(0xFFD5D9E0),
    textStrong = Color(0xFF0E1116), text = Color(0xFF1F242C), textPreview = Color(0xFF3A414C),
    iconSoft = Color(0xFF6B7380), muted = Color(0xFF6E7683),
    accent = Color(0xFF1F6FEB), onAccent = Color(0xFFFFFFFF), accentTint = Color(0xFFDCE8FD),
    dangerBg = Color(0xFFFDE2E1), dangerFg = Color(0xFFB42318), error = Color(0xFFC0362C),
    scrim = Color(0x66000000),
    warm = Color(0xFFE0542E), cold = Color(0xFF2B7BD6), rain = Color(0xFF2F80ED), snow = Color(0xFF8FA3BF),
    nightBand = Color(0x0F1E2A4A), dayBand = Color(0x00000000),
    grid = Color(0xFFE6E9EE), gridStrong = Color(0xFFD3D8DF),
    sun = Color(0xFFF5B400), moon = Color(0xFF9AA6B8), cloud = Color(0xFFC9D0DA), cloudDark = Color(0xFF8E98A7),
)

/**
 * The dark palette, with dark = true. Screens read that flag as well as the colours: RadarScreen
 * passes it when fetching frames and when drawing its legend, so the images follow the theme.
 */
val DarkColors = AppColors(
    dark = true,
    bg = Color(0xFF0F1216), tile = Color(0xFF171B21), dock = Color(0xFF1A1F26),
    dockBorder = Color(0xFF2A313B), dockShadow = Color(0x66000000), dockField = Color(0xFF222831),
    sheet = Color(0xFF1A1F26), sheetBorder = Color(0xFF2A313B), sheetButton = Color(0xFF262D37),
    handle = Color(0xFF46505E), outline = Color(0xFF323A45),
    textStrong = Color(0xFFF4F6F9), text = Color(0xFFE3E7EC), textPreview = Color(0xFFC3CAD3),
    iconSoft = Color(0xFF98A2B0), muted = Color(0xFF8B95A3),
    accent = Color(0xFF5B9BFF), onAccent = Color(0xFF0F1216), accentTint = Color(0xFF1C2E4D),
    dangerBg = Color(0xFF3A1A18), dangerFg = Color(0xFFFF8A80), error = Color(0xFFFF7A6E),
    scrim = Color(0x99000000),
    warm = Color(0xFFFF7A50), cold = Color(0xFF62A8FF), rain = Color(0xFF5AA0FF), snow = Color(0xFFC4D3E8),
    nightBand = Color(0x22000000), dayBand = Color(0x08FFFFFF),
    grid = Color(0xFF232A33), gridStrong = Color(0xFF323A45),
    sun = Color(0xFFFFC83D), moon = Color(0xFFC9D2E0), cloud = Color(0xFF5C6675), cloudDark = Color(0xFF414A57),
)

/**
 * A static local: providing a new palette recomposes everything below the provider rather than
 * tracking each reader, which suits a value that changes only when the theme does. LightColors is
 * the value any composable gets outside a provider.
 */
val LocalAppColors = staticCompositionLocalOf { LightColors }

/**
 * A family built from one font resource. Every style made by appText uses it, whatever weight is
 * asked for.
 */
private val Geist = FontFamily(Font(R.font.geist))

/** The app's text style in Geist; [tabular] gives figures of one width. */
fun appText(
    size: TextUnit,
    weight: FontWeight = FontWeight.Normal,
    color: Color = Color.Unspecified,
    tabular: Boolean = false,
) = TextStyle(
    color = color, fontSize = size, fontWeight = weight, fontFamily = Geist,
    fontFeatureSettings = if (tabular) "tnum" else null,
)
