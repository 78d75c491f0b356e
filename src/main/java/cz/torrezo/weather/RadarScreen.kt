/*
 * Shows the radar loop. It fetches frames from g.radar for the minutes set in settings and for the
 * current palette, then steps through them every half second while playing. The place is drawn as
 * a ring over the image, placed by a Mercator projection of the image's bounds. The frames, the
 * problem, the index and the play flag are composition state: the load effect resets them, and the
 * play effect only advances the index. Below the image, a legend lists the palette's steps with
 * their dBZ values.
 */
package cz.torrezo.weather

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.tan
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** The radar composite of the last minutes the settings ask for, played in a loop, with the
 *  [place] marked on it. */
@Composable
fun RadarScreen(place: Place, onClose: () -> Unit) {
    val c = LocalAppColors.current
    val g = LocalContext.current.graph
    val settings by g.settings.settings.collectAsState()
    val minutes = settings.radarMinutes

    /** Null while loading. */
    var frames by remember { mutableStateOf<List<RadarFrame>?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    var index by remember { mutableIntStateOf(0) }
    var playing by remember { mutableStateOf(true) }

    // Reloads whenever the period or the palette changes. Clearing frames and problem first puts
    // the screen back to "Loading radar…".
    LaunchedEffect(minutes, c.dark) {
        frames = null
        problem = null
        try {
            frames = g.radar.frames(minutes, c.dark)
            // The index is reset, so a new list cannot start past its end.
            index = 0
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Any other failure becomes text in problem, and frames stays null.
            problem = describe(e)
        }
    }
    val count = frames?.size ?: 0
    // Restarts when play is toggled or the frame count changes. With zero or one frame, nothing
    // advances. At 500 ms a frame, twelve frames loop in 6 s.
    LaunchedEffect(playing, count) {
        while (playing && count > 1) {
            delay(500)
            // The modulo wraps around: with 4 frames, index 3 goes to 0.
            index = (index + 1) % count
        }
    }

    Column(Modifier.fillMaxSize().background(c.bg).statusBarsPadding().navigationBarsPadding()) {
        TopBar("Radar", onClose)
        val shown = frames
        val error = problem
        // coerceAtMost guards against an index past a shorter list. With no frames it gives −1,
        // getOrNull returns null, and the screen shows "No radar images".
        val frame = shown?.getOrNull(index.coerceAtMost(count - 1))
        // The error is checked before loading, because a failed load also leaves frames null.
        when {
            error != null -> Note(error, c.error)
            shown == null -> Note("Loading radar…", c.muted)
            frame == null -> Note("No radar images", c.muted)
            else -> {
                Row(Modifier.padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    AppIconButton(
                        if (playing) AppIcons.pause else AppIcons.play,
                        if (playing) "Pause" else "Play",
                        { playing = !playing },
                    )
                    Text(
                        clock(frame.time, place.zone()),
                        style = appText(16.sp, color = c.text, tabular = true),
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
                // The box takes the map's pixel proportions, so the image stretched by FillBounds
                // is not distorted and the marker's fractions land on the same spot.
                Box(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp).background(c.tile)
                        .aspectRatio(RadarImage.MAP_WIDTH.toFloat() / RadarImage.MAP_HEIGHT),
                ) {
                    Image(
                        frame.bitmap.asImageBitmap(), "Radar at ${clock(frame.time, place.zone())}",
                        Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds,
                    )
                    Canvas(Modifier.fillMaxSize()) {
                        // Longitude is linear across a Mercator map, latitude is not.
                        val x = (place.lon - RadarImage.WEST) / (RadarImage.EAST - RadarImage.WEST)
                        // The fraction of the way down from the north edge in Mercator y: 0 at
                        // NORTH, 1 at SOUTH.
                        val y = (mercator(RadarImage.NORTH) - mercator(place.lat)) /
                            (mercator(RadarImage.NORTH) - mercator(RadarImage.SOUTH))
                        val at = Offset(x.toFloat() * size.width, y.toFloat() * size.height)
                        // An outlined ring in the strong text colour around a filled accent dot,
                        // so the marker stays visible over any radar colour.
                        drawCircle(c.textStrong, 7.dp.toPx(), at, style = Stroke(2.dp.toPx()))
                        drawCircle(c.accent, 3.dp.toPx(), at)
                    }
                }
                Legend()
            }
        }
    }
}

/**
 * Mercator y, ln(tan(φ/2 + π/4)): 0 at the equator, growing toward the poles.
 */
private fun mercator(lat: Double) = ln(tan(Math.toRadians(lat) / 2 + PI / 4))

@Composable
private fun Note(text: String, color: Color) {
    Text(text, style = appText(14.sp, color = color), modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp))
}

/** The palette's steps, each with its reflectivity. */
@Composable
private fun Legend() {
    val c = LocalAppColors.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        RadarImage.scale(c.dark).forEachIndexed { i, rgb ->
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                // The OR sets the top byte, so each palette colour is drawn fully opaque.
                Box(Modifier.fillMaxWidth().height(10.dp).background(Color(rgb or -0x1000000)))
                // Each step is labelled with dbz of its index in the scale.
                Text("${RadarImage.dbz(i)}", style = appText(10.sp, color = c.muted, tabular = true))
            }
        }
        // The unit is written once, after the last step.
        Text("dBZ", style = appText(10.sp, color = c.muted), modifier = Modifier.padding(start = 4.dp))
    }
}
