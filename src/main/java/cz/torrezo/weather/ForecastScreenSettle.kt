package cz.torrezo.weather

import kotlinx.coroutines.delay

/**
 * Waits 600 ms, then stores [zoom] in the settings.
 */
suspend fun forecastScreenSettle(g: Graph, zoom: Float) {
    // A cancellation during this wait means no zoom is stored.
    delay(600)

    val settings = g.settings
    settings.update(settings.settings.value.copy(hourDp = zoom))
}
