/*
 * Turns a Symbol into English text, a severity score and drawn art. drawSymbol picks one scene
 * from the sky and precipitation, places each part through a local at() that maps fractions of the
 * cell to canvas points, and hands the drawing to the sun, moon, cloud and marks helpers.
 * SymbolIcon wraps this in a Compose Canvas of a given Dp size and remembers the draw lambda per
 * symbol, night flag and color set. precip maps a precipitation kind to the color its marks use.
 */
package cz.torrezo.weather

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp

// English description of the symbol's condition.
fun Symbol.words(): String {
    // With no precipitation and no thunder, the sky alone names the weather; otherwise the sky is
    // left out of the text.
    if (precip == Precip.NONE && !thunder) {
        return when (sky) {
            Sky.CLEAR -> "Clear sky"
            Sky.FAIR -> "Fair"
            Sky.PARTLY -> "Partly cloudy"
            Sky.CLOUDY -> "Cloudy"
            Sky.FOG -> "Fog"
        }
    }
    val p = when (precip) {
        Precip.RAIN -> "rain"
        Precip.SLEET -> "sleet"
        Precip.SNOW -> "snow"
        // NONE gets here only with thunder, so thunder alone at intensity 2 reads "Rain and
        // thunder".
        Precip.NONE -> "rain"
    }
    val showers = if (showers) " showers" else ""
    // Only 1 and 3 add a word; for example, intensity 3, SNOW, showers and thunder give "Heavy
    // snow showers and thunder".
    val i = when (intensity) {
        1 -> "light "
        3 -> "heavy "
        else -> ""
    }
    val t = if (thunder) " and thunder" else ""
    val s = "$i$p$showers$t"
    return s.replaceFirstChar { it.uppercase() }
}

/**
 * How "bad" the weather is.
 * Thunder owns the top, otherwise more precipitation, otherwise cloudier.
 */
fun Symbol.weight(): Int =
    (if (thunder) 100 else 0) +
            (if (precip != Precip.NONE) 10 + intensity * 10 else 0) +
            sky.ordinal

/**
 * Draw one weather symbol filling a square of [size] centered at [center]. All art
 * parameters are fractions of [size], so the symbol scales to any cell.
 */
fun DrawScope.drawSymbol(
    symbol: Symbol,
    night: Boolean,
    center: Offset,
    size: Float,
    c: AppColors,
) {
    val left = center.x - size / 2
    val top = center.y - size / 2
    // Maps fractions of the cell to canvas points; with size 100 centered at (50, 50), at(0.3f,
    // 0.26f) is (30, 26).
    fun at(x: Float, y: Float) = Offset(left + x * size, top + y * size)

    // Thunder without precipitation still takes the precipitation scene.
    val hasPrecip = symbol.precip != Precip.NONE || symbol.thunder

    fun sunOrMoon(center: Offset, radius: Float) {
        if (night) moon(center, radius, c.moon) else sun(center, radius, c.sun)
    }

    when {
        // Fog is tested first, so fog with precipitation draws only the fog scene.
        symbol.sky == Sky.FOG -> {
            cloud(at(0.5f, 0.36f), size * 0.74f, c.cloud)
            for (i in 0..2) {
                val y = 0.66f + i * 0.13f
                // The middle line is inset more and shifted right by 0.1, so it spans 0.32 to 0.88
                // while the others span 0.12 to 0.88.
                val inset = if (i == 1) 0.22f else 0.12f
                drawLine(
                    c.cloudDark,
                    at(inset + if (i == 1) 0.1f else 0f, y),
                    at(1f - inset + if (i == 1) 0.1f else 0f, y),
                    strokeWidth = size * 0.06f,
                    cap = StrokeCap.Round,
                )
            }
        }

        hasPrecip -> {
            // The sun or moon is drawn before the cloud so the cloud covers part of it.
            if (symbol.showers) sunOrMoon(at(0.30f, 0.26f), size * 0.15f)
            // The cloud fills the cell; its drops run down into the lower half.
            cloud(at(0.52f, 0.36f), size * 0.80f, c.cloudDark)
            // Passing at keeps the marks in the same cell mapping.
            marks(symbol, ::at, size, c)
        }

        symbol.sky == Sky.CLEAR -> sunOrMoon(at(0.5f, 0.5f), size * 0.24f)

        symbol.sky == Sky.FAIR -> {
            sunOrMoon(at(0.44f, 0.42f), size * 0.21f)
            cloud(at(0.66f, 0.70f), size * 0.46f, c.cloud)
        }

        symbol.sky == Sky.PARTLY -> {
            sunOrMoon(at(0.34f, 0.32f), size * 0.17f)
            cloud(at(0.54f, 0.60f), size * 0.78f, c.cloud)
        }

        else -> { // Cloudy
            // The darker back cloud is drawn first so the lighter one overlaps it.
            cloud(at(0.62f, 0.40f), size * 0.60f, c.cloudDark)
            cloud(at(0.46f, 0.60f), size * 0.78f, c.cloud)
        }
    }
}

private fun DrawScope.marks(
    symbol: Symbol,
    at: (Float, Float) -> Offset,
    size: Float,
    c: AppColors,
) {
    // Clamping makes intensity 0 draw like 1 and anything above 3 like 3.
    val i = symbol.intensity.coerceIn(1, 3)
    // Horizontal positions of the marks below the cloud.
    // With thunder they stay clear of the bolt.
    val xs = when {
        // Thunder alone draws only the bolt.
        symbol.thunder && symbol.precip == Precip.NONE -> emptyList()
        // The bolt spans x 0.42 to 0.68, so marks at 0.24 and 0.80 flank it.
        symbol.thunder -> if (i == 1) listOf(0.26f) else listOf(0.24f, 0.80f)
        i == 1 -> listOf(0.50f)
        i == 2 -> listOf(0.38f, 0.62f)
        else -> listOf(0.28f, 0.50f, 0.72f)
    }

    xs.forEachIndexed { n, mx ->
        // With heavy precipitation the middle mark sits slightly lower.
        val top = 0.72f + if (i == 3 && n == 1) 0.07f else 0f
        // Flakes sit 0.09 below the top, halfway down the 0.18-long rain streak; rain slants from
        // upper right to lower left.
        when {
            symbol.precip == Precip.SNOW -> drawCircle(
                c.snow,
                radius = size * 0.055f,
                center = at(mx, top + 0.09f),
            )

            // Sleet alternates drops and flakes.
            symbol.precip == Precip.SLEET && n % 2 == 1 -> drawCircle(
                c.snow,
                radius = size * 0.055f,
                center = at(mx, top + 0.09f),
            )

            else -> drawLine(
                c.rain,
                at(mx + 0.035f, top),
                at(mx - 0.035f, top + 0.18f),
                strokeWidth = size * 0.07f,
                cap = StrokeCap.Round,
            )
        }
    }

    if (symbol.thunder) {
        val bolt = Path()
        // Zigzag lightning bolt.
        val pts = listOf(
            0.56f to 0.60f,
            0.42f to 0.80f,
            0.52f to 0.80f,
            0.45f to 1.00f,
            0.68f to 0.74f,
            0.56f to 0.74f,
            0.64f to 0.60f,
        )
        // The first point starts the path and the rest extend it; close joins the last point back
        // to the first.
        pts.forEachIndexed { n, (x, y) ->
            val p = at(x, y)
            if (n == 0) bolt.moveTo(p.x, p.y) else bolt.lineTo(p.x, p.y)
        }
        bolt.close()
        drawPath(bolt, c.sun)
    }
}

private fun DrawScope.sun(center: Offset, radius: Float, color: Color) {
    drawCircle(color, radius, center)
    // Eight rays at 45 degree steps run from 1.40 to 1.85 radii out, leaving a gap around the
    // disc.
    for (i in 0 until 8) {
        val angle = Math.PI * i / 4
        val cos = kotlin.math.cos(angle).toFloat()
        val sin = kotlin.math.sin(angle).toFloat()
        drawLine(
            color,
            center + Offset(cos, sin) * (radius * 1.40f),
            center + Offset(cos, sin) * (radius * 1.85f),
            strokeWidth = radius * 0.26f,
            cap = StrokeCap.Round,
        )
    }
}

private fun DrawScope.moon(center: Offset, radius: Float, color: Color) {
    // The moon disc is 1.25 times the given radius, so it is larger than a sun disc of the same
    // radius.
    val r = radius * 1.25f
    val whole = Path().apply { addOval(Rect(center.x - r, center.y - r, center.x + r, center.y + r)) }
    // An off-center cutout leaves a crescent.
    val cut = r * 0.82f
    val cutCenter = Offset(center.x + r * 0.45f, center.y - r * 0.35f)
    val hole = Path().apply { addOval(Rect(cutCenter.x - cut, cutCenter.y - cut, cutCenter.x + cut, cutCenter.y + cut)) }
    // Subtracting the shifted hole leaves a crescent whose opening faces upper right.
    drawPath(Path.combine(PathOperation.Difference, whole, hole), color)
}

/**
 * One fluffy cloud: a rounded base with two round puffs on top.
 * [center] is the middle of the cloud, [w] its width.
 */
private fun DrawScope.cloud(center: Offset, w: Float, color: Color) {
    // The base is 0.34w tall with its bottom edge at center.y + 0.28w.
    val h = w * 0.34f
    val base = Offset(center.x, center.y + w * 0.28f)
    drawRoundRect(
        color,
        topLeft = Offset(base.x - w / 2, base.y - h),
        size = Size(w, h),
        cornerRadius = CornerRadius(h / 2),
    )
    // The smaller left puff and the larger right puff overlap the base to form the top outline.
    drawCircle(color, radius = w * 0.20f, center = Offset(center.x - w * 0.17f, center.y + w * 0.01f))
    drawCircle(color, radius = w * 0.27f, center = Offset(center.x + w * 0.10f, center.y - w * 0.07f))
}

/** The symbol at an arbitrary size. */
@Composable
fun SymbolIcon(symbol: Symbol, night: Boolean, size: Dp, modifier: Modifier = Modifier) {
    val c = LocalAppColors.current
    // The lambda is rebuilt only when the symbol, night flag or colors change.
    val draw = remember<DrawScope.() -> Unit>(symbol, night, c) {
        {
            drawSymbol(
                symbol,
                night,
                Offset(this.size.width / 2, this.size.height / 2),
                this.size.minDimension,
                c,
            )
        }
    }
    Canvas(modifier.size(size), draw)
}

fun AppColors.precip(kind: Precip): Color = when (kind) {
    Precip.SNOW -> snow
    // Sleet uses the color halfway between rain and snow.
    Precip.SLEET -> lerp(rain, snow, 0.5f)
    else -> rain
}
