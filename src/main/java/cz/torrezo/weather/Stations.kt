/*
 * Finds weather stations near a point and turns their raw JSON into time series, from two sources:
 * CHMI open-data 10-minute climate files and METAR reports from the Aviation Weather Center API.
 * For CHMI, parseChmiStations merges two metadata files into stations and what they measure, and
 * chooseChmi picks a main temperature station plus helper stations for rain, wind and pressure.
 * Then parseChmiDay reads each station's day file, and chmiSeries merges the results onto one
 * timeline. For METAR, metarNearUrl and parseMetarStations list nearby airports, chooseStation
 * picks one, and parseMetar converts its reports. The humidity, dew point and pressure helpers
 * fill in values a source lacks.
 */
package cz.torrezo.weather

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

private const val AWC = "https://aviationweather.gov/api/data/metar"
private const val CHMI = "https://opendata.chmi.cz/meteorology/climate/now"
const val STATION_RANGE_KM = 80.0
private const val KNOT = 0.514444f
private val DAY = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.ROOT).withZone(ZoneOffset.UTC)
private val CHMI_ELEMENTS = setOf("T", "H", "P", "SRA10M", "F", "Fprum", "Fmax", "D", "Dprum")

/**
 * Ranks candidates by distance plus a height penalty of 10 km per 100 m of elevation difference,
 * so a station 5 km away but 300 m higher (score 35) loses to one 20 km away at the same height
 * (score 20).
 */
private fun score(km: Double, stationElevation: Double?, elevation: Double?): Double =
    km + if (stationElevation != null && elevation != null) {
        abs(stationElevation - elevation) / 10.0
    } else {
        0.0
    }

/**
 * Magnus approximation; humidity below or at zero has no logarithm, so it yields NaN like a
 * missing input.
 */
fun dewPoint(t: Float, rh: Float): Float {
    if (t.isNaN() || rh.isNaN() || rh <= 0) return Float.NaN
    val gamma = ln(rh / 100.0) + 17.625 * t / (243.04 + t)
    return (243.04 * gamma / (17.625 - gamma)).toFloat()
}

/**
 * Inverse of dewPoint, clamped to 0..100 because a dew point above the temperature would exceed
 * saturation.
 */
fun humidity(t: Float, td: Float): Float =
    if (t.isNaN() || td.isNaN()) {
        Float.NaN
    } else {
        (100.0 * exp(17.625 * td / (243.04 + td) - 17.625 * t / (243.04 + t)))
            .toFloat().coerceIn(0f, 100f)
    }

/**
 * Hypsometric reduction using the column's mean temperature, i.e. the station temperature plus
 * half a 6.5 K/km lapse over the height, with 10 °C assumed when none is known. Example: 950 hPa
 * at 500 m and 10 °C gives a mean of 284.775 K, a factor of about 1.0618 and about 1008.7 hPa.
 */
fun seaLevelPressure(p: Float, elevation: Double, t: Float): Float {
    if (p.isNaN()) return Float.NaN
    val meanTemp = (if (t.isNaN()) 10.0 else t.toDouble()) + 273.15 + 0.00325 * elevation
    return (p * exp(9.80665 * elevation / (287.05 * meanTemp))).toFloat()
}

/**
 * Formats in UTC, so the file day follows UTC rather than local midnight.
 */
fun chmiDay(t: Long): String = DAY.format(Instant.ofEpochSecond(t))

fun chmiMetaUrl(n: Int, day: String): String = "$CHMI/metadata/meta$n-$day.json"

fun chmiDayUrl(wsi: String, day: String): String = "$CHMI/data/10m-$wsi-$day.json"

private fun chmiRows(body: String): JSONArray =
    JSONObject(body).getJSONObject("data").getJSONObject("data").getJSONArray("values")

/**
 * Rows of meta2 are read as interval, station id, element; only 10-minute rows count, and the
 * capability bits of one station are OR-ed together. Stations in meta1 with no such bit are
 * dropped, and a repeated id keeps its first position but takes the last row's values.
 */
fun parseChmiStations(meta1: String, meta2: String): List<ChmiStation> {
    val capabilities = mutableMapOf<String, Int>()
    val detail = chmiRows(meta2)
    for (i in 0 until detail.length()) {
        val row = detail.getJSONArray(i)
        if (row.optString(0) != "10M") continue
        val bit = when (row.optString(2)) {
            "T" -> ChmiStation.TEMPERATURE
            "SRA10M" -> ChmiStation.RAIN
            "F", "Fprum" -> ChmiStation.WIND
            "P" -> ChmiStation.PRESSURE
            else -> null
        } ?: continue
        val wsi = row.getString(1)
        capabilities[wsi] = capabilities.getOrDefault(wsi, 0) or bit
    }
    val stations = linkedMapOf<String, ChmiStation>()
    val basic = chmiRows(meta1)
    for (i in 0 until basic.length()) {
        val row = basic.getJSONArray(i)
        val wsi = row.getString(0)
        val has = capabilities[wsi] ?: continue
        stations[wsi] = ChmiStation(
            wsi = wsi,
            name = row.getString(2),
            lat = row.getDouble(4),
            lon = row.getDouble(3),
            elevation = row.optDouble(5).takeIf { !it.isNaN() },
            measures = has,
        )
    }
    return stations.values.toList()
}

fun chooseChmi(
    stations: List<ChmiStation>,
    lat: Double,
    lon: Double,
    elevation: Double?,
): ChmiChoice? {
    // Returns null when no temperature station lies within 30 km, even if others exist within
    // range.
    val near = stations.map { it to distanceKm(lat, lon, it.lat, it.lon) }
        .filter { it.second <= STATION_RANGE_KM }
    // The main station must measure temperature within 30 km.
    val anchor = near.filter { it.first.has(ChmiStation.TEMPERATURE) && it.second <= 30.0 }
        .minByOrNull { score(it.second, it.first.elevation, elevation) } ?: return null
    fun station(p: Pair<ChmiStation, Double>) =
        Station(p.first.wsi, p.first.name, p.first.lat, p.first.lon, p.first.elevation, p.second)

    // Reuses the main station whenever it measures the element itself, otherwise takes the nearest
    // station within the range by plain distance, ignoring height; it returns null when none
    // qualifies.
    fun others(bit: Int, range: Double): Station? {
        if (anchor.first.has(bit)) return station(anchor)
        return near.filter { it.first.has(bit) && it.second <= range }
            .minByOrNull { it.second }?.let(::station)
    }
    return ChmiChoice(station(anchor), others(ChmiStation.RAIN, 15.0), others(ChmiStation.WIND, 30.0), others(ChmiStation.PRESSURE, STATION_RANGE_KM))
}

/**
 * Each row is read as station, element, ISO timestamp, value, an unread column, and a quality
 * flag. Rows that cannot be used are skipped silently, and a repeated timestamp for one element
 * overwrites the earlier value.
 */
fun parseChmiDay(body: String): Map<String, Map<Long, Float>> {
    val series = mutableMapOf<String, MutableMap<Long, Float>>()
    val rows = chmiRows(body)
    for (i in 0 until rows.length()) {
        val row = rows.getJSONArray(i)
        val element = row.optString(1)
        if (element !in CHMI_ELEMENTS) continue
        // Skip missing values and rows flagged with quality 4.
        if (row.isNull(3) || row.optDouble(5, 0.0) == 4.0) continue
        val value = row.optDouble(3)
        if (value.isNaN()) continue
        val time = runCatching { Instant.parse(row.getString(2)).epochSecond }.getOrNull()
            ?: continue
        series.getOrPut(element) { mutableMapOf() }[time] = value.toFloat()
    }
    return series
}

/**
 * Elements are tried in order and an empty series counts as missing, so averaged values win and
 * instantaneous ones are only a fallback.
 */
private fun chmiSeriesOf(
    data: Map<String, Map<String, Map<Long, Float>>>,
    station: Station?,
    vararg elements: String,
): Map<Long, Float> = station?.id?.let { id ->
    elements.firstNotNullOfOrNull { data[id]?.get(it)?.takeIf(Map<Long, Float>::isNotEmpty) }
} ?: emptyMap()

fun chmiSeries(choice: ChmiChoice, data: Map<String, Map<String, Map<Long, Float>>>): Series {
    val temp = chmiSeriesOf(data, choice.main, "T")
    val humidity = chmiSeriesOf(data, choice.main, "H")
    val wind = chmiSeriesOf(data, choice.wind, "Fprum", "F")
    val windDir = chmiSeriesOf(data, choice.wind, "Dprum", "D")
    val gust = chmiSeriesOf(data, choice.wind, "Fmax")
    val pressure = chmiSeriesOf(data, choice.pressure, "P")
    val pressureTemp = chmiSeriesOf(data, choice.pressure, "T")
    val rain = chmiSeriesOf(data, choice.rain, "SRA10M")
    // The timeline is the union of the main, wind and pressure timestamps; rain and the pressure
    // station's temperature are left out, so a time seen only in those never gets a row.
    val times = sortedSetOf<Long>().apply {
        listOf(temp, humidity, wind, windDir, gust, pressure).forEach { addAll(it.keys) }
    }.toLongArray()
    val columns = Series.blank(times.size)
    fun valueAt(t: Long, series: Map<Long, Float>): Float = series[t] ?: Float.NaN
    for (i in times.indices) {
        val t = times[i]
        columns[Series.TEMPERATURE][i] = valueAt(t, temp)
        columns[Series.HUMIDITY][i] = valueAt(t, humidity)
        // A NaN temperature or humidity makes the dew point NaN for that row.
        columns[Series.DEW_POINT][i] = dewPoint(valueAt(t, temp), valueAt(t, humidity))
        columns[Series.WIND_SPEED][i] = valueAt(t, wind)
        columns[Series.WIND_DIR][i] = valueAt(t, windDir)
        columns[Series.GUST][i] = valueAt(t, gust)
        val pressureElevation = choice.pressure?.elevation
        // Without the pressure station's height no reduction is possible, so the pressure column is
        // left unset.
        if (pressureElevation != null) {
            val p = valueAt(t, pressure)
            columns[Series.PRESSURE][i] = seaLevelPressure(
                p, pressureElevation, pressureTemp[t] ?: valueAt(t, temp),
            )
        }
    }
    // Each rain total covers the 600 seconds ending at its timestamp.
    val rainPeriods = rain.keys.sorted().map { t ->
        Period(start = t - 600, end = t, precip = rain.getValue(t))
    }
    return Series(times, columns, rainPeriods)
}

fun metarNearUrl(lat: Double, lon: Double): String {
    // Turns the range into degrees at about 111 km per degree of latitude, 80 km giving about
    // 0.72°. Longitude degrees shrink with cos(lat), about 1.12° at 50°N, and the 0.1 floor stops
    // the box from blowing up near the poles. Locale.ROOT keeps a dot as the decimal separator in
    // the query.
    val range = STATION_RANGE_KM / 111.0
    val lonRange = range / cos(Math.toRadians(lat)).coerceAtLeast(0.1)
    return "$AWC?bbox=%.3f,%.3f,%.3f,%.3f&format=json".format(
        Locale.ROOT,
        lat - range,
        lon - lonRange,
        lat + range,
        lon + lonRange,
    )
}

fun metarUrl(id: String, hours: Int): String = "$AWC?ids=$id&hours=$hours&format=json"

/**
 * Example: "Praha/Ruzyne Intl, CZ" becomes "Praha/Ruzyne airport"; a name that strips to nothing
 * falls back to the id.
 */
private fun airportName(name: String, id: String): String {
    val stripped = name.substringBefore(',')
        .replace(Regex("\\b(Arpt|Airport|Intl|Arprt)\\b\\.?"), "")
        .replace(Regex("\\s+"), " ").trim().ifEmpty { id }
    return "$stripped airport"
}

fun parseMetarStations(body: String, lat: Double, lon: Double): List<Station> {
    val array = JSONArray(body)
    val stations = mutableListOf<Station>()
    for (i in 0 until array.length()) {
        val obs = array.getJSONObject(i)
        // Only reports carrying a temperature and a position become candidates; when an id
        // repeats, the first report is kept.
        if (obs.isNull("temp") || obs.isNull("lat") || obs.isNull("lon")) continue
        val id = obs.optString("icaoId").takeIf(String::isNotEmpty) ?: continue
        stations += Station(
            id = id,
            name = airportName(obs.optString("name"), id),
            lat = obs.getDouble("lat"),
            lon = obs.getDouble("lon"),
            elevation = obs.optDouble("elev").takeUnless { it.isNaN() },
            km = distanceKm(lat, lon, obs.getDouble("lat"), obs.getDouble("lon")),
        )
    }
    return stations.distinctBy { it.id }
}

fun chooseStation(stations: List<Station>, elevation: Double?): Station? =
    stations.filter { it.km <= STATION_RANGE_KM }
        .minByOrNull { score(it.km, it.elevation, elevation) }

fun metarSymbol(wx: String, cloud: Float): Symbol {
    // Thresholds are cover percentages, and a NaN cover counts as clear.
    var sky = when {
        cloud.isNaN() || cloud < 10 -> Sky.CLEAR
        cloud < 30 -> Sky.FAIR
        cloud < 60 -> Sky.PARTLY
        else -> Sky.CLOUDY
    }
    // Codes prefixed VC describe weather in the vicinity, not at the station, so they are ignored.
    val codes = wx.split(' ').filter { it.isNotEmpty() && !it.startsWith("VC") }
    val thunder = codes.any { "TS" in it }
    val precipCodes = codes.filter { code ->
        listOf("RA", "DZ", "SN", "SG", "PL", "GR", "GS", "IC", "UP").any { it in code }
    }
    if (precipCodes.isEmpty()) {
        if (thunder) return Symbol(sky = Sky.CLOUDY, thunder = true)
        // Shallow (MI), patches (BC) and partial (PR) fog are not treated as fog over the station.
        val fog = codes.any {
            it.endsWith("FG") && !it.startsWith("MI") && !it.startsWith("BC") && !it.startsWith("PR")
        }
        return Symbol(if (fog) Sky.FOG else sky)
    }
    val codeText = precipCodes.joinToString(" ")
    val snow = listOf("SN", "SG", "IC").any { it in codeText }
    val rain = listOf("RA", "DZ").any { it in codeText }
    val precip = when {
        (snow && rain) || "PL" in codeText || "FZ" in codeText -> Precip.SLEET
        snow -> Precip.SNOW
        else -> Precip.RAIN
    }
    val shower = precipCodes.any { "SH" in it }
    // Showers keep some sky open (a clear or fair sky becomes partly cloudy), while steady
    // precipitation always means a cloudy sky.
    sky = if (shower && sky != Sky.CLOUDY) Sky.PARTLY else Sky.CLOUDY
    // Example: "-SHRA SN" contains an unsigned code, so the intensity is 2; only when every code
    // starts with "-" is it 1.
    val intensity = when {
        precipCodes.any { it.startsWith("+") } -> 3
        precipCodes.any { !it.startsWith("-") } -> 2
        else -> 1
    }
    return Symbol(sky, precip, intensity, shower, thunder)
}

/**
 * Null or non-numeric fields become NaN, which stays NaN after the knot conversion below.
 */
private fun metarNumber(obj: JSONObject, key: String): Float =
    if (obj.isNull(key)) Float.NaN else obj.optDouble(key, Double.NaN).toFloat()

private fun cover(code: String) = when (code) {
    "FEW" -> 19f
    "SCT" -> 44f
    "BKN" -> 75f
    "OVC", "OVX", "VV" -> 100f
    else -> 0f
}

fun parseMetar(body: String): Series {
    val array = JSONArray(body)
    // Reports are ordered by observation time and a duplicate time keeps only its first report.
    val objects = (0 until array.length()).map { array.getJSONObject(it) }
        .filter { !it.isNull("obsTime") }
        .sortedBy { it.getLong("obsTime") }
        .distinctBy { it.getLong("obsTime") }
    val times = LongArray(objects.size) { objects[it].getLong("obsTime") }
    val columns = Series.blank(times.size)
    val symbols = arrayOfNulls<Symbol>(times.size)
    for (i in times.indices) {
        val obj = objects[i]
        val t = metarNumber(obj, "temp")
        val td = metarNumber(obj, "dewp")
        columns[Series.TEMPERATURE][i] = t
        columns[Series.DEW_POINT][i] = td
        columns[Series.HUMIDITY][i] = humidity(t, td)
        // Falls back to the altimeter setting when no sea-level pressure is given.
        columns[Series.PRESSURE][i] = metarNumber(obj, "slp").let { if (it.isNaN()) metarNumber(obj, "altim") else it }
        columns[Series.WIND_SPEED][i] = metarNumber(obj, "wspd") * KNOT
        columns[Series.WIND_DIR][i] = metarNumber(obj, "wdir")
        columns[Series.GUST][i] = metarNumber(obj, "wgst") * KNOT

        // Heights split the layers into three bins, each keeping its largest cover; a layer with
        // no base falls in the lowest bin. clearReachable is the lowest bin with full cover.
        // Example: BKN at 3000 and OVC at 8000 give 75 and 100 in the lower two bins, and the top
        // bin becomes NaN.
        val bins = FloatArray(3)
        var clearReachable = 3
        val clouds = obj.optJSONArray("clouds")
        if (clouds != null) {
            for (j in 0 until clouds.length()) {
                val cloud = clouds.getJSONObject(j)
                val amount = cover(cloud.optString("cover"))
                val base = cloud.optDouble("base", 0.0)
                val bin = when {
                    base < 6500 -> 0
                    base < 20000 -> 1
                    else -> 2
                }
                bins[bin] = max(bins[bin], amount)
                if (amount >= 100f) clearReachable = min(clearReachable, bin)
            }
        }
        val coverCode = obj.optString("cover")
        // NSC and CAVOK only vouch for the lowest bin, so the higher ones are marked unknown.
        val telegramLimit = if (coverCode == "NSC" || coverCode == "CAVOK") 0 else 2
        // Layers above a full overcast, or beyond what the report covers, are unknown.
        for (b in 0 until 3) {
            // The three layer columns are addressed as CLOUD_LOW plus the bin index.
            columns[Series.CLOUD_LOW + b][i] = if (b <= clearReachable && b <= telegramLimit) bins[b] else Float.NaN
        }
        // The overall cover also takes the report-level code, so an overcast code still counts
        // when no layer lists it.
        columns[Series.CLOUD][i] = max(bins.max(), cover(coverCode))
        symbols[i] = metarSymbol(obj.optString("wxString"), columns[Series.CLOUD][i])
    }
    val periods = (0 until times.size).map { i ->
        Period(
            start = times[i],
            end = if (i + 1 < times.size) minOf(times[i + 1], times[i] + 3600) else times[i] + 600,
            precip = Float.NaN,
            kind = Precip.NONE,
            symbol = symbols[i],
        )
    }
    return Series(times, columns, periods)
}
