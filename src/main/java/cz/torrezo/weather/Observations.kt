package cz.torrezo.weather

import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Observations from the nearest public station: ČHMÚ inside Czechia, METAR elsewhere or as
 *  the fallback. */
class Observations(private val dir: File, val http: Http, private val scope: CoroutineScope) {
  private val _state = MutableStateFlow<Map<String, Measured>>(emptyMap())
  val state: StateFlow<Map<String, Measured>> = _state

  private var stations: List<ChmiStation>? = null

  private val busy = HashSet<String>()
  private val spots = HashMap<String, Pair<Double, Double>>()
  private val stationsLock = Mutex()

  companion object {
    const val FRESH_MS = 10 * 60_000L
    const val STATIONS_MS = 30 * 86_400_000L
    /** A METAR station silent longer than this is replaced by a fresh search nearby. */
    const val SILENT_S = 3 * 3600L
    const val CHMI = "ČHMÚ"
    const val METAR = "METAR"
  }

  fun ensure(place: Place, elevation: Double?, force: Boolean = false) {
    scope.launch { refresh(place, elevation, force) }
  }

  /** One per place at a time. Keeps what it already shows on any failure. */
  suspend fun refresh(place: Place, elevation: Double?, force: Boolean = false) {
    // A second refresh of the same place while one runs returns at once.
    if (!busy.add(place.id)) return
    try {
      val old = _state.value[place.id]
      // The file is read only when nothing is held yet or the place's coordinates changed.
      val cur = if (old == null || spots[place.id] != (place.lat to place.lon)) read(place).let {
        Measured(it).also { put(place, it) }
      } else old
      // Remember the spot; a place that has moved since is read afresh.
      spots[place.id] = place.lat to place.lon
      val now = System.currentTimeMillis()
      // Freshness counts from whichever is newer, the last ask or the last fetch; within FRESH_MS
      // nothing is fetched unless forced.
      val since = now - max(cur.asked, cur.observed?.fetchedAt ?: 0)
      if (!force && since < FRESH_MS) return
      put(place, cur.copy(loading = true))
      // Cancellation is rethrown rather than shown as an error; any other failure keeps the old
      // reading and only adds the error.
      runCatching { fetch(place, elevation, cur.observed, now) }.fold(
        onSuccess = {
          put(place, Measured(it, false, null, it == null, now))
          if (it != null) write(place, it)
        },
        onFailure = { if (it is CancellationException) throw it
          put(place, cur.copy(loading = false, error = describe(it))) }
      )
    } finally { busy.remove(place.id) }
  }

  private fun put(place: Place, m: Measured) {
    _state.update { it + (place.id to m) }
  }

  // A failed ČHMÚ attempt falls back to METAR; new readings are merged onto the old series
  // of the same station.
  private suspend fun fetch(place: Place, elevation: Double?, old: Observed?, now: Long): Observed? {
    val cutAt = (now - place.keep) / 1000 // oldest second kept
    // A box around Czechia; outside it only METAR is tried.
    if (place.lat in 48.3..51.3 && place.lon in 11.8..19.1) {
      runCatching { chmiStations(now) }.getOrNull()?.let { list ->
        chooseChmi(list, place.lat, place.lon, elevation)?.let { choice ->
          val reuse = old?.takeIf { it.network == CHMI && it.station.id == choice.main.id
            && it.also.map { x -> x.second.id } == choice.also.map { x -> x.second.id } }
          // Without a reusable series this is 0, so all three day files are asked for. A failed
          // fetch counts as nothing new.
          val fresh = runCatching { chmi(choice, reuse?.time?.lastOrNull() ?: 0, now) }.getOrNull()
            ?: Series(LongArray(0), Series.blank(0), emptyList())
          // Nothing new and nothing to keep falls through to METAR.
          if (!fresh.isEmpty() || reuse != null)
            return Observed(CHMI, choice.main, choice.also, now, (if (fresh.isEmpty()) reuse!!
              else reuse?.then(fresh, fresh.start) ?: fresh).since(cutAt))
        }
      }
    }
    // Only a METAR series is carried over here; a ČHMÚ one is dropped on fallback.
    val old = old?.takeIf { it.network == METAR }
    // Search nearby only once the kept station has been silent too long.
    val station = old?.takeIf { it.time.isNotEmpty() && now / 1000 - it.time.last() < SILENT_S }?.station
      ?: run {
        val list = parseMetarStations(http.text(metarNearUrl(place.lat, place.lon)),
          place.lat, place.lon)
        chooseStation(list, elevation)
      } ?: return null
    // Ask only for the hours since the last kept reading, a week at most.
    val sameStation = old.takeIf { it?.station?.id == station.id }
    val hours = sameStation?.time?.lastOrNull()?.let {
      (ceil((now / 1000 - it) / 3600.0).toInt() + 2).coerceIn(3, 168) } ?: 168
    val body = http.text(metarUrl(station.id, hours))
    val fresh = withContext(Dispatchers.Default) { parseMetar(body) }
    // No readings and none kept yields null, shown as no observation rather than an error.
    if (fresh.isEmpty() && sameStation == null) return null
    val series = when {
      fresh.isEmpty() -> sameStation!!
      sameStation == null -> fresh
      else -> sameStation.then(fresh, fresh.start) ?: fresh
    }
    return Observed(METAR, station, emptyList(), now, series.since(cutAt))
  }

  /** The day files of the last three days not older than `since`, per station in parallel. */
  private suspend fun chmi(choice: ChmiChoice, since: Long, now: Long) = coroutineScope {
    // The days of now minus two, one and zero days, skipping those before the day of the last kept
    // reading.
    val days = (2 downTo 0).map { chmiDay(now / 1000 - it * 86400L) }
      .filter { it >= chmiDay(since) }
    // Parallel over the stations, in order over the days inside each.
    val found = choice.stations.map { s -> async {
      val have = HashMap<String, HashMap<Long, Float>>()
      for (day in days) {
        // One bad day file must not erase the other days' measurements.
        val text = http.textOrNull(chmiDayUrl(s.id, day)) ?: continue
        val got = withContext(Dispatchers.Default) {
          // An unparsable day counts as empty.
          runCatching { parseChmiDay(text) }.getOrDefault(emptyMap()) }
        // Days run oldest first, so a later file overwrites the same timestamp.
        for ((name, part) in got) have.getOrPut(name) { HashMap() }.putAll(part)
      }
      s.id to have
    } }.awaitAll().toMap()
    withContext(Dispatchers.Default) { chmiSeries(choice, found) }
  }

  /** The ČHMÚ station list, kept in memory and on disk for STATIONS_MS. */
  private suspend fun chmiStations(now: Long): List<ChmiStation> = stationsLock.withLock {
    // Under the lock, a caller that waited reuses the list the first one built.
    stations?.let { return@withLock it }
    val cache = File(File(dir, "stations"), "chmi.json")
    // An unreadable or stale cache is rebuilt from the metadata.
    val fromDisk = withContext(Dispatchers.IO) { runCatching {
      val j = JSONObject(cache.readText())
      // Older than STATIONS_MS counts as stale, as does any read or parse failure.
      if (now - j.getLong("built") > STATIONS_MS) return@runCatching null
      val a = j.getJSONArray("stations")
      (0 until a.length()).map { ChmiStation.fromJson(a.getJSONArray(it)) }
    }.getOrNull() }
    if (fromDisk != null) return@withLock fromDisk.also { stations = it }
    val meta1 = chmiMeta(now, 1)
    val meta2 = chmiMeta(now, 2)
    val all = withContext(Dispatchers.Default) { parseChmiStations(meta1, meta2) }
    // A failed cache write is ignored; the list is still kept in memory.
    withContext(Dispatchers.IO) { runCatching {
      cache.parentFile?.mkdirs()
      cache.writeText(JSONObject().put("built", now)
        .put("stations", JSONArray(all.map { it.toJson() })).toString())
    } }
    all.also { stations = it }
  }

  // Today's metadata, or yesterday's when today's is not there yet.
  private suspend fun chmiMeta(now: Long, d: Int) =
    http.textOrNull(chmiMetaUrl(d, chmiDay(now / 1000))) ?: http.text(chmiMetaUrl(d, chmiDay(now / 1000 - 86400)))

  private fun file(place: Place) = File(dir, place.id + "-measured.json")

  private fun station(s: Station) = JSONObject().put("id", s.id).put("name", s.name)
    .put("lat", s.lat).put("lon", s.lon).putOpt("elevation", s.elevation).put("km", s.km)

  private fun station(j: JSONObject) = Station(j.getString("id"), j.getString("name"),
    j.getDouble("lat"), j.getDouble("lon"), j.takeIf { it.has("elevation") }?.getDouble("elevation"),
    j.getDouble("km"))

  private suspend fun write(place: Place, o: Observed) = withContext(Dispatchers.IO) {
    runCatching {
      dir.mkdirs()
      // The object's closing brace is dropped so the series JSON text from toJson is spliced in
      // whole as "series"; a write failure is ignored and only the file suffers.
      file(place).writeText(JSONObject().put("lat", place.lat).put("lon", place.lon)
        .put("fetched", o.fetchedAt).put("network", o.network).put("station", station(o.station))
        .put("also", JSONArray(o.also.map { (what, s) ->
          JSONObject().put("what", what).put("station", station(s))
        })).toString().dropLast(1) + ",\"series\":" + o.toJson() + "}")
    }
  }

  private suspend fun read(place: Place): Observed? = withContext(Dispatchers.IO) {
    runCatching {
      val j = JSONObject(file(place).readText())
      // A file for other coordinates is not used.
      if (!sameSpot(j, place)) return@runCatching null
      val a = j.getJSONArray("also")
      val old = Observed(j.getString("network"), station(j.getJSONObject("station")),
        (0 until a.length()).map { i ->
          val x = a.getJSONObject(i); x.getString("what") to station(x.getJSONObject("station"))
        }, j.getLong("fetched"),
        Series.fromJson(j.getJSONObject("series")).since((System.currentTimeMillis() - place.keep) / 1000))
      // A series trimmed to nothing reads as no file.
      old.takeIf { !it.isEmpty() }
    }.getOrNull()
  }

  /** The file's own mtime, not the observation's. */
  fun kept(place: Place): Long = file(place).lastModified()

  /**
   * Drops the shown reading, the remembered spot and the file together.
   */
  fun forget(place: Place) { _state.update { it - place.id }; spots.remove(place.id); file(place).delete() }
}
