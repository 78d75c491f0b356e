package cz.torrezo.weather

import org.json.JSONObject
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.math.abs
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A blank or missing message falls back to the exception's class name.
 */
fun describe(e: Throwable): String = when (e) {
    is UnknownHostException, is ConnectException -> "No connection"
    is SocketTimeoutException -> "The server did not answer in time"
    is HttpError -> "The server answered ${e.code}"
    else -> e.message?.takeUnless { it.isBlank() } ?: e::class.java.simpleName
}

/**
 * The 999 default makes a missing coordinate never match any real place.
 */
fun sameSpot(o: JSONObject, place: Place) =
    abs(o.optDouble("lat", 999.0) - place.lat) < 0.02 &&
        abs(o.optDouble("lon", 999.0) - place.lon) < 0.03

// Forecasts per place and source: kept on disk, refetched when stale and
// published through [state], keyed by place and source.
class Forecasts(private val dir: File, internal val http: Http, private val scope: CoroutineScope) {
    private val _state = MutableStateFlow<Map<String, Load>>(emptyMap())
    val state: StateFlow<Map<String, Load>> = _state

    private val busy = HashSet<String>()
    private val spots = HashMap<String, Pair<Double, Double>>()   // where each place was last refreshed
    fun key(place: Place, source: Source) = "${place.id}-${source.id}"

    // Refreshes a place in the background on [scope], so it outlives the caller.
    fun ensure(place: Place, sources: List<Source>, force: Boolean = false) {
        scope.launch { refresh(place, sources, force) }
    }

    suspend fun refresh(place: Place, sources: List<Source>, force: Boolean = false) {
        // A second refresh of a place already being refreshed returns at once, and the finally
        // frees the place even when a fetch throws or is cancelled.
        if (!busy.add(place.id)) return
        try {
            // If the place has moved since it was last refreshed, everything held
            // for it is for the old spot, so all of it goes.
            val o = spots[place.id]
            // The place counts as moved once lat or lon shifts by 0.005 or more; 50.004 against
            // 50.000 keeps the data, 50.006 drops it. A place refreshed for the first time drops
            // nothing.
            if (o != null && !(abs(o.first - place.lat) < 0.005 && abs(o.second - place.lon) < 0.005))
                // Every source's entry goes, not just the ones asked for now.
                _state.update { s -> s - Source.entries.map { key(place, it) } }
            spots[place.id] = place.lat to place.lon

            // Sources not yet in memory are loaded from disk first.
            for (s in sources) if (_state.value[key(place, s)] == null) {
                val f = read(place, s)
                put(place, s, Load(f))
            }
            val now = System.currentTimeMillis()
            // Age runs from the later of the last ask and the fetch time, so a refused source also
            // waits FRESH_MS. A source with nothing held counts from 0 and is always stale.
            val stale = sources.filter { s ->
                force || now - (_state.value[key(place, s)]
                    ?.let { maxOf(it.asked, it.forecast?.fetchedAt ?: 0L) } ?: 0L) > FRESH_MS
            }
            // yr and the grid sources are fetched side by side.
            coroutineScope {
                if (Source.YR in stale) launch { fetch(place, listOf(Source.YR)) { met(place) } }
                // All grid sources go in one request once any of them is stale, fresh ones
                // included.
                val grids = sources.filter { it.grids.isNotEmpty() }
                if (stale.any { it.grids.isNotEmpty() })
                    launch { fetch(place, grids) { openMeteo(place, grids) } }
            }
        } finally {
            busy.remove(place.id)
        }
    }

    private fun put(place: Place, source: Source, load: Load) =
        _state.update { it + (key(place, source) to load) }

    // Marks the sources as loading, runs [answer] and stores each source's result,
    // or the error, which keeps what was there.
    internal suspend fun fetch(place: Place, sources: List<Source>, answer: suspend () -> Map<Source, Forecast?>) {
        // The old forecast stays visible while loading; only the flag and the error change.
        for (s in sources) put(place, s, (_state.value[key(place, s)] ?: Load()).copy(loading = true, error = null))
        val result = runCatching { answer() }
        val now = System.currentTimeMillis()
        for (s in sources) {
            val old = _state.value[key(place, s)] ?: Load()
            val err = result.exceptionOrNull()
            if (err != null) {
                // runCatching also catches cancellation, so it is rethrown rather than shown as an
                // error.
                if (err is CancellationException) throw err
                put(place, s, old.copy(loading = false, error = describe(err)))
                continue
            }
            val f = result.getOrThrow()[s]
            if (f == null) {
                // A refusal replaces the whole load, dropping any kept forecast.
                put(place, s, Load(outside = true, asked = now))       // nothing is coming
                continue
            }
            // The new points are joined onto what was kept and trimmed to the
            // place's keep window.
            val forecast = withContext(Dispatchers.Default) {
                val base = old.forecast
                // If the new points can't be joined onto the old, the new forecast stands alone.
                // keep is in milliseconds and since takes seconds: with keep 86_400_000, points
                // from the last 86 400 s remain.
                val merged = (if (base == null) f else (base.then(f, f.start) ?: f))
                    .since((now - place.keep) / 1000)
                f.with(series = merged)
            }
            put(place, s, Load(forecast, asked = now))
            write(place, forecast)
        }
    }

    // yr: one request, one forecast.
    internal suspend fun met(place: Place): Map<Source, Forecast> {
        val fetchedAt = System.currentTimeMillis()
        val body = http.text(metUrl(place))
        val forecast = withContext(Dispatchers.Default) {
            parseMet(body, fetchedAt)
        }
        return mapOf(Source.YR to forecast)
    }

    internal suspend fun openMeteo(place: Place, sources: List<Source>) = coroutineScope {
        val fetchedAt = System.currentTimeMillis()
        val body = try {
            http.text(openMeteoUrl(place, sources))
        } catch (e: HttpError) {
            // The service's own reason, when its error body has one.
            val reason = runCatching { JSONObject(e.body).optString("reason") }.getOrDefault("")
            // An error body that isn't JSON or has no reason rethrows the original HttpError.
            throw if (reason.isNotEmpty()) IOException(reason) else e
        }
        val forecasts = withContext(Dispatchers.Default) {
            parseOpenMeteo(body, fetchedAt, sources)
        }
        // Each model's run time is looked up on its own; a failed lookup leaves it unset.
        forecasts.map { (source, forecast) ->
            async {
                // The grid is the one whose detail matches what the parsed forecast reports.
                val grid = source.grids.find { it.detail == forecast?.detail }
                val rerun = if (forecast != null && grid != null)
                    runCatching { parseRun(http.text(openMeteoRunUrl(grid))) }.getOrNull()
                else null
                source to forecast?.with(issued = rerun)
            }
        }.awaitAll().toMap()
    }

    private fun file(place: Place, source: Source) = File(dir, "${key(place, source)}.json")

    // Written whole with the place's coordinates and the time it was fetched, so
    // a read can tell whether the file is for where the place is now.
    private suspend fun write(place: Place, forecast: Forecast): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            dir.mkdirs()
            val text = JSONObject()
                .put("lat", place.lat).put("lon", place.lon)
                .put("fetched", forecast.fetchedAt)
                .putOpt("issued", forecast.issued)
                .putOpt("detail", forecast.detail)
                .putOpt("elevation", forecast.elevation)
                .toString().dropLast(1) + ",\"series\":" + forecast.toJson() + "}"
            file(place, forecast.source).writeText(text)
        }
    }

    private suspend fun read(place: Place, source: Source): Forecast? = withContext(Dispatchers.IO) {
        // A missing, unreadable or malformed file, or one for another spot, reads as null.
        runCatching {
            val json = JSONObject(file(place, source).readText())
            json.takeIf { sameSpot(it, place) }?.let {
                val fetched = it.getLong("fetched")
                val issued = if (it.has("issued")) it.getLong("issued") else null
                val detail = if (it.has("detail")) it.getString("detail") else null
                val elevation = if (it.has("elevation")) it.getDouble("elevation") else null
                // Points older than the place's keep window are dropped.
                Series.fromJson(it.getJSONObject("series"))
                    .since((System.currentTimeMillis() - place.keep) / 1000)
                    .let { series -> Forecast(source, fetched, issued, detail, elevation, series).takeIf { f -> !f.isEmpty() } }
            }
        }.getOrNull()
    }

    // The latest time any of the place's files was written.
    fun kept(place: Place) = Source.entries.maxOf { file(place, it).lastModified() }

    // The elevation given by the first source that has one.
    fun elevation(place: Place) = Source.entries.firstNotNullOfOrNull { _state.value[key(place, it)]?.forecast?.elevation }

    // Kept files go after a week, or after 30 days for starred places.
    companion object {
        /**
         * 20 minutes, 1 200 000 ms.
         */
        const val FRESH_MS = 20 * 60_000L

        fun sweep(dir: File, starred: Collection<String>, now: Long = System.currentTimeMillis()) {
            dir.listFiles()?.forEach { f ->
                val s = starred.any { id -> f.name.startsWith("$id-") }
                val keep = if (s) Settings.STAR_KEEP_MS else Settings.KEEP_MS
                // Directories are never deleted.
                if (f.isFile && now - f.lastModified() > keep) f.delete()
            }
        }
    }

    // Drops a place from memory and from disk.
    fun forget(place: Place) {
        for (s in Source.entries) {
            _state.update { it - key(place, s) }
            file(place, s).delete()
        }
        // With the spot gone, the next refresh takes whatever coordinates the place has without
        // dropping anything.
        spots.remove(place.id)
    }
}
