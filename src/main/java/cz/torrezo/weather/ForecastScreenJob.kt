/*
 * Selects the place from herePlace when its latitude or longitude differs from place's by over
 * 0.01; returns early when there is none.
 */
package cz.torrezo.weather

import android.content.Context
import kotlin.math.abs

suspend fun forecastScreenJob(context: Context, place: Place, g: Graph) {
    val here = herePlace(context) ?: return

    if(abs(here.lat - place.lat) > 0.01
        || abs(here.lon - place.lon) > 0.01
    ) {
        g.settings.select(here)
    }
}
