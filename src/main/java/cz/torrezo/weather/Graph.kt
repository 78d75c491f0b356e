package cz.torrezo.weather

import android.app.Application
import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class Graph(val app: Application) {
    /**
     * SupervisorJob keeps one failed child, such as the sweep in init, from cancelling the scope
     * and the other jobs on it.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val settings = SettingsStore(app.getSharedPreferences("weather", Context.MODE_PRIVATE))
    val http = Http(app.cacheDir.resolve("http"))
    private val kept = File(app.filesDir, "kept")
    val forecasts = Forecasts(kept, http, scope)
    val observations = Observations(kept, http, scope)
    val radar = Radar(http)

    val chart = MeteogramState(settings.settings.value.hourDp)

    companion object {
        const val REFRESH_PLACES = 8
        // 6 h = 6 × 3,600,000 = 21,600,000 ms.
        const val REFRESH_AFTER_MS = 6 * 60 * 60 * 1000L
        const val MEASURE_AFTER_MS = 20 * 60 * 60 * 1000L
    }

    /** Refreshes up to [REFRESH_PLACES] starred places whose forecast is older than
     * [REFRESH_AFTER_MS], oldest first, and their observations when older than
     * [MEASURE_AFTER_MS]. Returns how many places were refreshed. */
    suspend fun refreshStarred(now: Long = System.currentTimeMillis()): Int {
        val settings = this.settings.settings.value
        // Places with a forecast fetched within the last 6 h are skipped, and at most 8 of the
        // oldest are kept.
        val stale = settings.starred.map { it to forecasts.kept(it) }
            .filter { (_, fetched) -> now - fetched > REFRESH_AFTER_MS }
            .sortedBy { (_, fetched) -> fetched }
            .take(REFRESH_PLACES)
        stale.forEach { (place, _) ->
            forecasts.refresh(place, settings.sources, force = true)
            if (now - observations.kept(place) > MEASURE_AFTER_MS) {
                // An explicit place elevation wins. Otherwise the forecast's elevation is used,
                // after the refresh above.
                val elevation = place.elevation ?: forecasts.elevation(place)
                observations.refresh(place, elevation, force = true)
            }
        }
        return stale.size
    }

    init {
        // Sweeps kept files against the starred places and removes the old forecasts cache directory.
        val starred = settings.settings.value.starred.map { it.id }
        scope.launch(Dispatchers.IO) {
            Forecasts.sweep(kept, starred)
            app.cacheDir.resolve("forecasts").deleteRecursively()
        }
    }
}
