/*
 * Builds request URLs for the yr.no Locationforecast, Open-Meteo forecast, Open-Meteo model-run
 * metadata and Open-Meteo geocoding endpoints, and parses their JSON replies into Forecast and
 * Place values. Both forecast parsers produce a sample time array, a matrix of float columns
 * indexed like Series' columns with NaN for missing numbers, and a list of Periods that carry
 * precipitation amounts and a Symbol. Weather codes from each service are mapped onto the shared
 * Symbol through metSymbol or wmoSymbol. Open-Meteo column names depend on how many grids were
 * requested, so openMeteoUrl and parseOpenMeteo must be given the same source list.
 */
package cz.torrezo.weather

import java.net.URLEncoder
import java.time.Instant
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// --- yr.no Locationforecast ------------------------------------------------------------------

fun metUrl(place: Place): String {
    // Coordinates are formatted with four decimals under Locale.ROOT so the decimal separator
    // stays a dot whatever the default locale, e.g. 50.08804 becomes "50.0880".
    val b = StringBuilder("https://api.met.no/weatherapi/locationforecast/2.0/complete")
        .append("?lat=").append("%.4f".format(Locale.ROOT, place.lat))
        .append("&lon=").append("%.4f".format(Locale.ROOT, place.lon))
    // Altitude is sent only when the place has an elevation, truncated toward zero, so 245.9 is
    // sent as 245.
    place.elevation?.let { b.append("&altitude=").append(it.toInt()) }
    return b.toString()
}

/** Symbol codes are `<weather>_<variant>`; the variant suffix is ignored. */
fun metSymbol(code: String): Symbol? {
    // For example "lightrainshowers_day" becomes "lightrainshowers".
    val w = code.substringBefore('_')
    // Checks run in order sleet, snow, rain, and the first substring found decides the kind.
    val precip = when {
        "sleet" in w -> Precip.SLEET
        "snow" in w -> Precip.SNOW
        "rain" in w -> Precip.RAIN
        else -> Precip.NONE
    }
    // For precipitation codes, a showers code gets a partly cloudy sky and any other gets cloudy.
    // A "light" prefix sets intensity 1, "heavy" sets 3 and anything else sets 2, so
    // "heavyrainandthunder" yields CLOUDY, RAIN, 3 with thunder.
    if (precip != Precip.NONE) {
        return Symbol(
            sky = if ("showers" in w) Sky.PARTLY else Sky.CLOUDY,
            precip = precip,
            intensity = when {
                w.startsWith("light") -> 1
                w.startsWith("heavy") -> 3
                else -> 2
            },
            showers = "showers" in w,
            thunder = "thunder" in w,
        )
    }
    // Dry codes must match exactly after the suffix is removed.
    return when (w) {
        "clearsky" -> Symbol(Sky.CLEAR)
        "fair" -> Symbol(Sky.FAIR)
        "partlycloudy" -> Symbol(Sky.PARTLY)
        "cloudy" -> Symbol(Sky.CLOUDY)
        "fog" -> Symbol(Sky.FOG)
        else -> null  // unknown code: ignore rather than guess
    }
}

/**
 * Yields NaN for an explicit JSON null and for an absent or non-numeric key alike.
 */
private fun JSONObject.floatOrNaN(name: String): Float =
    if (isNull(name)) Float.NaN else optDouble(name, Double.NaN).toFloat()

/**
 * Makes two passes because a period's end needs the next entry's time. The first pass fills the
 * times and the instantaneous columns, and the second builds the periods. Missing required keys or
 * a malformed time make the JSON getters or Instant.parse throw.
 */
fun parseMet(body: String, fetchedAt: Long): Forecast {
    val root = JSONObject(body)
    val props = root.getJSONObject("properties")
    val ts = props.getJSONArray("timeseries")
    val n = ts.length()
    val times = LongArray(n)
    val values = Series.blank(n)
    val instantKeys = arrayOf(
        "air_temperature", "dew_point_temperature", "relative_humidity", "air_pressure_at_sea_level",
        "cloud_area_fraction", "cloud_area_fraction_low", "cloud_area_fraction_medium",
        "cloud_area_fraction_high", "wind_speed", "wind_from_direction", "wind_speed_of_gust",
    )
    for (i in 0 until n) {
        val entry = ts.getJSONObject(i)
        times[i] = Instant.parse(entry.getString("time")).epochSecond
        val data = entry.getJSONObject("data")
        // Entries without instant details leave that row as Series.blank created it.
        val details = data.optJSONObject("instant")?.optJSONObject("details")
        if (details != null) {
            for (f in instantKeys.indices) values[f][i] = details.floatOrNaN(instantKeys[f])
        }
    }
    val periods = ArrayList<Period>(n)
    for (i in 0 until n) {
        val block = ts.getJSONObject(i).getJSONObject("data")
        // The one-hour block is preferred over the six-hour block, and entries with neither
        // produce no period. The end is capped at the next sample but kept at least an hour long.
        // With a 6-hour span and the next sample 1 h later, the end is min(21600, max(3600, 3600))
        // = 3600 s after the start. If the next sample is only 1800 s away, the block still lasts
        // 3600 s.
        val (b, span) = block.optJSONObject("next_1_hours")?.let { it to 3_600L }
            ?: block.optJSONObject("next_6_hours")?.let { it to 21_600L }
            ?: continue
        // A block ends after its span, but not past the next sample (and lasts at least an hour).
        val end = if (i + 1 < n) minOf(times[i] + span, maxOf(times[i + 1], times[i] + 3_600))
                  else times[i] + span
        val details = b.optJSONObject("details")
        // A summary without symbol_code gives an empty string, which metSymbol maps to null.
        val symbol = b.optJSONObject("summary")?.optString("symbol_code")?.let { metSymbol(it) }
        periods += Period(
            start = times[i],
            end = end,
            precip = if (details != null) details.floatOrNaN("precipitation_amount") else Float.NaN,
            precipMin = if (details != null) details.floatOrNaN("precipitation_amount_min") else Float.NaN,
            precipMax = if (details != null) details.floatOrNaN("precipitation_amount_max") else Float.NaN,
            kind = precipKind(symbol, values[Series.TEMPERATURE][i]),
            symbol = symbol,
        )
    }
    // GeoJSON order is longitude, latitude, elevation, so a third item is read as the elevation
    // only when present and not NaN.
    val coords = root.optJSONObject("geometry")?.optJSONArray("coordinates")
    // An empty or unparseable updated_at leaves issued null instead of failing the parse.
    return Forecast(
        source = Source.YR,
        fetchedAt = fetchedAt,
        issued = props.optJSONObject("meta")?.optString("updated_at")
            ?.takeIf(String::isNotEmpty)
            ?.let { runCatching { Instant.parse(it).epochSecond }.getOrNull() },
        detail = null,
        elevation = coords?.takeIf { it.length() > 2 }?.optDouble(2)?.takeIf { !it.isNaN() },
        series = Series(times, values, periods),
    )
}

/** Precipitation kind: the symbol's own kind when it reports precipitation, otherwise snow
 * at or below zero and rain above it. */
private fun precipKind(symbol: Symbol?, temperature: Float): Precip = when {
    // A NaN temperature fails the comparison, so with no precipitating symbol the result is RAIN.
    symbol != null && symbol.precip != Precip.NONE -> symbol.precip
    temperature <= 0f -> Precip.SNOW
    else -> Precip.RAIN
}

// --- Open-Meteo -------------------------------------------------------------------------------

/** Hourly variables requested; the first eleven fill the series, the rest feed the periods. */
private val HOURLY = listOf(
    "temperature_2m", "dew_point_2m", "relative_humidity_2m", "pressure_msl",
    "cloud_cover", "cloud_cover_low", "cloud_cover_mid", "cloud_cover_high",
    "wind_speed_10m", "wind_direction_10m", "wind_gusts_10m",
    "precipitation", "rain", "snowfall", "weather_code",
)

/**
 * Every grid of every source is requested as a model. Wind comes back in m/s, times as unix
 * seconds in GMT, over 16 days.
 */
fun openMeteoUrl(place: Place, sources: List<Source>): String =
    "https://api.open-meteo.com/v1/forecast" +
        "?latitude=%.4f&longitude=%.4f".format(Locale.ROOT, place.lat, place.lon) +
        "&hourly=" + HOURLY.joinToString(",") +
        "&models=" + sources.flatMap { it.grids }.joinToString(",") { it.model } +
        "&wind_speed_unit=ms&timeformat=unixtime&timezone=GMT&forecast_days=16"

/** Metadata of the grid's latest model run. */
fun openMeteoRunUrl(grid: Grid): String =
    "https://api.open-meteo.com/data/${grid.domain}/static/meta.json"

/** Initialisation time of the latest model run, epoch seconds; null when it can't be parsed. */
fun parseRun(meta: String): Long? = runCatching {
    // A body that is not JSON or has no numeric key yields null through runCatching.
    JSONObject(meta).getLong("last_run_initialisation_time")
}.getOrNull()

/**
 * Maps WMO weather interpretation codes. Freezing drizzle and freezing rain count as sleet,
 * thunderstorm codes as rain with thunder, and any unlisted code gives null.
 */
fun wmoSymbol(code: Int): Symbol? = when (code) {
    0 -> Symbol(Sky.CLEAR)
    1 -> Symbol(Sky.FAIR)
    2 -> Symbol(Sky.PARTLY)
    3 -> Symbol(Sky.CLOUDY)
    45, 48 -> Symbol(Sky.FOG)
    51, 53, 55, 61 -> Symbol(Sky.CLOUDY, Precip.RAIN, 1)
    56, 57, 66 -> Symbol(Sky.CLOUDY, Precip.SLEET, 1)
    63 -> Symbol(Sky.CLOUDY, Precip.RAIN, 2)
    65 -> Symbol(Sky.CLOUDY, Precip.RAIN, 3)
    67 -> Symbol(Sky.CLOUDY, Precip.SLEET, 3)
    71, 77 -> Symbol(Sky.CLOUDY, Precip.SNOW, 1)
    73 -> Symbol(Sky.CLOUDY, Precip.SNOW, 2)
    75 -> Symbol(Sky.CLOUDY, Precip.SNOW, 3)
    80 -> Symbol(Sky.PARTLY, Precip.RAIN, 1, showers = true)
    81 -> Symbol(Sky.PARTLY, Precip.RAIN, 2, showers = true)
    82 -> Symbol(Sky.PARTLY, Precip.RAIN, 3, showers = true)
    85 -> Symbol(Sky.PARTLY, Precip.SNOW, 1, showers = true)
    86 -> Symbol(Sky.PARTLY, Precip.SNOW, 3, showers = true)
    95 -> Symbol(Sky.CLOUDY, Precip.RAIN, 2, thunder = true)
    96, 99 -> Symbol(Sky.CLOUDY, Precip.RAIN, 3, thunder = true)
    else -> null
}

/**
 * With exactly one grid in the request the column carries the bare variable name; otherwise it is
 * suffixed, as in "temperature_2m_<model>".
 */
private fun parseOpenMeteoColumn(
    hourly: JSONObject, single: Boolean, grid: Grid, variable: String,
): JSONArray? = hourly.optJSONArray(if (single) variable else "${variable}_${grid.model}")

private fun parseOpenMeteoFloats(
    n: Int, lead: Int, hourly: JSONObject, single: Boolean, grid: Grid, variable: String,
): FloatArray {
    // A missing column gives n NaNs. Otherwise it reads n values starting at lead in the untrimmed
    // column.
    val a = parseOpenMeteoColumn(hourly, single, grid, variable) ?: return FloatArray(n) { Float.NaN }
    return FloatArray(n) { if (a.isNull(lead + it)) Float.NaN else a.getDouble(lead + it).toFloat() }
}

/** One forecast per requested source: each source takes the first of its grids whose
 * temperature column carries data, or null when none does. */
fun parseOpenMeteo(body: String, fetchedAt: Long, sources: List<Source>): Map<Source, Forecast?> {
    val root = JSONObject(body)
    // Open-Meteo signals failure with an error flag; its reason, or a fixed text when empty,
    // becomes the exception message.
    if (root.optBoolean("error")) throw IllegalStateException(root.optString("reason").ifEmpty { "Open-Meteo error" })
    val hourly = root.getJSONObject("hourly")
    val times = hourly.getJSONArray("time")
    // optDouble yields NaN for a missing elevation, which becomes null here.
    val altitude = root.optDouble("elevation").takeUnless { it.isNaN() }
    // This must agree with the naming used by openMeteoUrl: bare names only when all sources
    // together list one grid.
    val single = sources.sumOf { it.grids.size } == 1
    return sources.associateWith { source ->
        source.grids.firstNotNullOfOrNull { grid ->
            // Trim every column to the span where the temperature column has data.
            val probe = parseOpenMeteoColumn(hourly, single, grid, "temperature_2m") ?: return@firstNotNullOfOrNull null
            var from = 0
            var to = times.length() - 1
            // For a temperature column [null, null, 5, 6, null], from is 2 and to is 3, so n is 2.
            while (from <= to && probe.isNull(from)) from++
            while (to >= from && probe.isNull(to)) to--
            if (from > to) return@firstNotNullOfOrNull null
            val n = to - from + 1
            val times0 = LongArray(n) { times.getLong(from + it) }
            // Precipitation is the preceding hour's total: it fills the period ending at its time.
            val precip = parseOpenMeteoFloats(n, from, hourly, single, grid, "precipitation")
            val rain = parseOpenMeteoFloats(n, from, hourly, single, grid, "rain")
            val snow = parseOpenMeteoFloats(n, from, hourly, single, grid, "snowfall")
            val wmo = parseOpenMeteoColumn(hourly, single, grid, "weather_code")
            // n samples give n-1 periods between consecutive times, each using the values stamped
            // at its end. The first sample's precipitation is never used, and a single sample
            // gives no periods.
            val periods = (1 until n).map { i ->
                val symbol = if (wmo != null && !wmo.isNull(from + i)) wmoSymbol(wmo.optInt(from + i, -1)) else null
                Period(
                    start = times0[i - 1], end = times0[i],
                    precip = precip[i],
                    kind = when {
                        // The amounts decide the kind first. NaN compares false, so when no amount
                        // is positive the symbol's precipitation kind is used, else RAIN.
                        snow[i] > 0f && rain[i] > 0f -> Precip.SLEET
                        snow[i] > 0f -> Precip.SNOW
                        rain[i] > 0f -> Precip.RAIN
                        else -> symbol?.precip?.takeIf { it != Precip.NONE } ?: Precip.RAIN
                    },
                    symbol = symbol,
                )
            }
            // issued stays null here; the run time is obtained separately through openMeteoRunUrl
            // and parseRun.
            Forecast(source, fetchedAt, issued = null, detail = grid.detail, elevation = altitude,
                series = Series(
                    times0,
                    Array(Series.COLUMNS) { f -> parseOpenMeteoFloats(n, from, hourly, single, grid, HOURLY[f]) },
                    periods,
                ))
        }
    }
}

// --- Geocoding --------------------------------------------------------------------------------

fun geocodeUrl(query: String, language: String): String =
    "https://geocoding-api.open-meteo.com/v1/search" +
        "?count=12&format=json&language=" + URLEncoder.encode(language, "UTF-8") +
        "&name=" + URLEncoder.encode(query, "UTF-8")

/** Readable kind of a feature code; empty for populated places, administrative areas and
 * codes without a known kind. */
private fun featureKind(code: String): String = when {
    // The populated-place, administrative and empty checks come first so these codes always give
    // an empty kind.
    code.startsWith("PPL") || code.startsWith("ADM") || code.isEmpty() -> ""
    code.startsWith("AIR") -> "airfield"
    code in setOf("MT", "MTS", "PK", "PKS", "HLL", "HLLS", "RDGE") -> "mountain"
    code in setOf("LK", "LKS", "RSV", "PND") -> "lake"
    code in setOf("ISL", "ISLS") -> "island"
    code == "PASS" -> "pass"
    code == "RSTN" -> "railway station"
    else -> ""
}

fun parseGeocode(body: String): List<Place> {
    // A reply without "results" gives an empty list.
    val results = JSONObject(body).optJSONArray("results") ?: return emptyList()
    return (0 until results.length()).map { i ->
        val o = results.getJSONObject(i)
        // The name is required, and getString throws when it is absent.
        val name = o.getString("name")
        // The id is "g" plus the numeric id, which is 0 when absent. Region joins kind, admin1 and
        // country, skipping empty values, any equal to the name, and duplicates. So a peak named
        // "X" with admin1 "X" and country "Y" gets "mountain, Y". An empty timezone becomes null.
        Place(
            id = "g" + o.optLong("id"),
            name = name,
            region = sequenceOf(featureKind(o.optString("feature_code")), o.optString("admin1"), o.optString("country"))
                .filter { it.isNotEmpty() && it != name }.distinct().joinToString(", "),
            lat = o.getDouble("latitude"),
            lon = o.getDouble("longitude"),
            elevation = o.optDouble("elevation").takeUnless(Double::isNaN),
            timezoneId = o.optString("timezone").ifEmpty { null },
        )
    }
}
