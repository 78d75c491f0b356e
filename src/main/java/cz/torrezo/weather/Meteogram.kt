/*
 * Draws a pannable, pinch-zoomable weather meteogram on a Compose Canvas and turns touch input
 * into changes to the shared MeteogramState. Prepared is rebuilt only when its inputs change. The
 * width measured by onSizeChanged feeds clamp, which bounds the left-edge time, in seconds, that
 * scrolling, zooming, cursor placement and drawing all use. Nothing is drawn until the first
 * non-zero width seeds state.left. Painter does the drawing from the clamped left edge and the
 * pixels-per-hour scale, and niceCeil rounds a value up to 1, 2 or 5 times a power of ten.
 */
package cz.torrezo.weather

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.ZoneId

/** Weather meteogram drawn on a Canvas. */
@Composable
fun Meteogram(
    forecast: Forecast,
    others: List<Forecast>,
    observed: Observed?,
    showTrace: Boolean,
    place: Place,
    zone: ZoneId,
    now: Long,
    state: MeteogramState,
    modifier: Modifier = Modifier,
    height: Dp = METEOGRAM_HEIGHT.dp,
) {
    val colors = LocalAppColors.current
    val density = LocalDensity.current.density
    val measurer = rememberTextMeasurer(cacheSize = 512)

    // Keyed on lat and lon rather than on place itself, so a new Place object with the same
    // coordinates keeps the prepared data.
    val prepared = remember(forecast, others, observed, place.lat, place.lon, zone) {
        Prepared(forecast, others, observed, place, zone)
    }
    val plotWidth = remember { mutableFloatStateOf(0f) }

    // Runs when the width changes, but seeds the view only once, while left is still NaN, starting
    // 9000 s (2.5 h) before now.
    LaunchedEffect(plotWidth.floatValue) {
        if (plotWidth.floatValue > 0f && state.left.isNaN()) state.left = now - 9000.0
    }

    // Reads state.left when it is called, so drawing and hit-testing see the clamped edge even
    // after the width or zoom has changed.
    fun shown(pxPerHour: Float = state.hourDp * density): Double =
        clamp(density, prepared, plotWidth, state.left, pxPerHour)

    // Horizontal drag pans the time axis; a zoom gesture (2+ fingers) zooms around its centroid.
    // PointerEventPass.Initial so we see pinches before any child (and plain drags are untouched:
    // single-pointer events are never consumed here, so scrollable below still sees its drag).
    val scrollState = rememberScrollableState { dx ->
        val pxPerHour = state.hourDp * density
        // The pixels returned are the part of dx that was really used: with 100 px/h, a 50 px drag
        // moves left by 1800 s, but at a clamp limit less or nothing is used.
        if (state.left.isNaN()) 0f else {
            val cur = shown(pxPerHour)
            state.left = clamp(density, prepared, plotWidth, cur - dx / pxPerHour * 3600.0, pxPerHour)
            ((cur - state.left) / 3600.0 * pxPerHour).toFloat()
        }
    }

    Canvas(
        modifier
            .fillMaxWidth()
            .height(height)
            .clipToBounds()
            .onSizeChanged { plotWidth.floatValue = it.width.toFloat() }
            .pointerInput(prepared) {
                // Each gesture is followed from first down until every pointer is up, in the
                // Initial pass, so pinches are seen before the scrollable and the tap handlers.
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    do {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        if (event.changes.count { it.pressed } >= 2) {
                            val zoom = event.calculateZoom()
                            val centroid = event.calculateCentroid(useCurrent = true).x
                            if (zoom != 1f && !state.left.isNaN()) {
                                val px = state.hourDp * density
                                val nh = (state.hourDp * zoom).coerceIn(MeteogramState.MIN_HOUR_DP, MeteogramState.MAX_HOUR_DP)
                                // The time under the centroid is kept fixed: px 100, left 0,
                                // centroid 200 gives 7200 s; zoom 2 makes the scale 200 px/h and
                                // left 3600 s, so 7200 s stays at x 200.
                                val tAtPin = shown(px) + centroid / px * 3600.0
                                state.hourDp = nh
                                state.left = clamp(
                                    density, prepared, plotWidth,
                                    tAtPin - centroid / (nh * density) * 3600.0, nh * density,
                                )
                            }
                            // Only multi-finger events are consumed, so a zoom does not also
                            // scroll or place the cursor.
                            event.changes.forEach { it.consume() }
                        }
                    } while (event.changes.any { it.pressed })
                }
            }
            .scrollable(scrollState, Orientation.Horizontal)
            // Tap toggles a cursor line; long-press/drag also places it.
            .pointerInput(prepared) {
                detectTapGestures { offset ->
                    val t = timeAt(state, density, prepared, forecast, plotWidth, offset.x)
                    // The tap time is snapped to a sample, so tapping near the same sample again
                    // gives the same value and clears the cursor.
                    state.cursor = if (state.cursor == t) null else t
                }
            }
            .pointerInput(prepared) {
                detectDragGesturesAfterLongPress(
                    onDragStart = { offset ->
                        state.cursor = timeAt(state, density, prepared, forecast, plotWidth, offset.x)
                    },
                    onDrag = { change, _ ->
                        change.consume()
                        state.cursor = timeAt(state, density, prepared, forecast, plotWidth, change.position.x)
                    },
                )
            },
    ) {
        // Skips drawing until the LaunchedEffect has seeded left from the measured width.
        if (state.left.isNaN()) return@Canvas
        Painter(
            this,
            prepared,
            showTrace,
            place,
            zone,
            colors,
            measurer,
            shown(),
            state.hourDp * density,
            now,
            state.cursor,
        ).draw()
    }
}

/** Keeps the left edge within the data range plus a 12 dp margin on each side. */
private fun clamp(density: Float, p: Prepared, width: MutableFloatState, t: Double, pxPerHour: Float): Double {
    // 12 dp as seconds: at density 2 and 100 px/h this is 24 / 100 × 3600 = 864 s.
    val pad = 12 * density / pxPerHour * 3600.0
    val span = width.floatValue / pxPerHour * 3600.0
    // When the data is shorter than the view, the upper bound would fall below the lower one, so
    // maxOf pins the view to the start of the data.
    return t.coerceIn(p.t0 - pad, maxOf(p.t0 - pad, p.t1 + pad - span))
}

/** Time under x pixel, snapped to the nearest sample of the observations (when in range) or the forecast. */
private fun timeAt(
    state: MeteogramState, density: Float, prepared: Prepared, forecast: Forecast,
    width: MutableFloatState, x: Float,
): Long {
    val raw = (clamp(density, prepared, width, state.left, state.hourDp * density)
        + x / (state.hourDp * density) * 3600.0).toLong()
    // Observations are used only when there are some and raw lies within 900 s (15 min) of their
    // first or last time; otherwise the forecast is used.
    val o = prepared.obs?.takeIf { it.time.isNotEmpty() && raw <= it.time.last() + 900 && raw >= it.time.first() - 900 }
    val series = o ?: forecast
    // A negative index falls through to the unsnapped raw time.
    val i = series.nearest(raw, Long.MAX_VALUE / 4)
    return if (i >= 0) series.time[i] else raw
}

/**
 * Default height in dp of the whole Canvas.
 */
internal const val METEOGRAM_HEIGHT = 428f
private const val AXIS = 20f
internal const val GAP = 10f
internal const val SYMBOLS = 34f
internal const val TEMP = 112f
internal const val PRESSURE = 46f
internal const val PRECIP = 44f
internal const val WIND = 76f
internal const val CLOUD = 42f
internal const val HEADER = 24f
/**
 * Two hours in the seconds unit used for times here.
 */
internal const val SILENCE = 2 * 3600L

/**
 * Gives 0 when the array is empty or holds only NaN.
 */
internal fun FloatArray.maxValid(): Float = filter { !it.isNaN() }.maxOrNull() ?: 0f

/** Next "nice" value (1, 2, 5, 10 × 10^k) ≥ v. */
fun niceCeil(v: Float): Float {
    if (v <= 0f) return 1f
    var p = 1f
    // For v ≥ 1 this finds the largest power of ten ≤ v; for v < 1 the next loop divides down
    // until p ≤ v.
    while (p * 10 <= v) p *= 10
    while (p > v) p /= 10
    // v = 37 gives p = 10 and so 50; v = 0.3 gives p = 0.1 and so 0.5; the 1e-4 slack lets an
    // exact 20 return 20 despite float error.
    return listOf(1f, 2f, 5f, 10f).map { it * p }.first { it >= v - 1e-4f }
}
