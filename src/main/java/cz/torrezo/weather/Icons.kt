/*
 * Builds Compose vector icons from path-data strings on a 24 by 24 viewport sized 24 dp. stroke
 * draws each path as a black outline of the given width. filled fills each path black and also
 * outlines it at width 1.5.
 */
package cz.torrezo.weather

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/** Builds a 24x24 icon whose paths are drawn as round-capped black strokes. */
fun stroke(name: String, width: Float, vararg paths: String): ImageVector {
    val b = ImageVector.Builder(
        name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    )
    // Each string becomes its own path, drawn in argument order, so later paths paint over earlier
    // ones.
    paths.forEach { d ->
        b.addPath(
            pathData = PathParser().parsePathString(d).toNodes(),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = width,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
    }
    return b.build()
}

/**
 * The fixed 1.5 outline adds 0.75 units on each side of an edge, so a bar 2 units wide renders 3.5
 * units wide.
 */
fun filled(name: String, vararg paths: String): ImageVector {
    val b = ImageVector.Builder(
        name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    )
    // Filled paths also get an outline in the same colour.
    paths.forEach { d ->
        b.addPath(
            pathData = PathParser().parsePathString(d).toNodes(),
            fill = SolidColor(Color.Black),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.5f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
    }
    return b.build()
}
