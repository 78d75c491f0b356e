/*
 * Builds the app's top-level UI. It picks the palette from the theme setting, then shows either
 * the places list, while no place is chosen, or the chosen place's forecast, with places, radar
 * and settings screens opened in its stead. PlaceScreens starts the forecast and observation loads
 * through the graph. ForecastView only reads their state maps, which are keyed per place and per
 * source, and draws the header, source tabs, status lines, Readout and Meteogram. Readout merges
 * observed and forecast values for one instant: the chart cursor, or now when there is none.
 */
package cz.torrezo.weather

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * The app's whole content: the theme from the settings, the places screen until there is a
 * place, then the forecast of the shown place and the screens it opens.
 */
@Composable
fun ForecastScreen() {
    val g = LocalContext.current.graph
    // Collected as state, so each new Settings value, such as a new place, theme or source,
    // recomposes from here down.
    val settings by g.settings.settings.collectAsState()
    // SYSTEM follows the device's dark mode as read during composition.
    val dark = when (settings.theme) {
        Theme.SYSTEM -> isSystemInDarkTheme()
        Theme.LIGHT -> false
        Theme.DARK -> true
    }
    CompositionLocalProvider(LocalAppColors provides if (dark) DarkColors else LightColors) {
        val place = settings.place
        // onDone does nothing here. The switch to PlaceScreens happens only once settings.place
        // becomes non-null.
        if (place == null) PlacesScreen(onDone = {}, topBar = false)
        else PlaceScreens(place, settings)
    }
}

/**
 * Which screen PlaceScreens shows. FORECAST is the base, and every other value is dismissed back
 * to it.
 */
private enum class Shown { FORECAST, PLACES, RADAR, SETTINGS }

/** The place's own time zone, or the device's when it has none or an unknown one. */
fun Place.zone(): ZoneId =
    timezoneId?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneId.systemDefault()

/**
 * Locale.ROOT keeps the digits independent of the device locale, giving a 24-hour time such as
 * "07:05".
 */
private val CLOCK = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)

/** Epoch seconds as HH:mm in [zone]. */
fun clock(seconds: Long, zone: ZoneId): String = CLOCK.withZone(zone).format(Instant.ofEpochSecond(seconds))

/** The forecast and, over it, the screen it has opened; back returns to the forecast. */
@Composable
private fun PlaceScreens(place: Place, settings: Settings) {
    val context = LocalContext.current
    val g = context.graph
    // Plain remember, so the choice lasts only while this composition does. Recreating it returns
    // to the forecast.
    var shown by remember { mutableStateOf(Shown.FORECAST) }
    val back = { shown = Shown.FORECAST }
    // Back is intercepted only while another screen is open. On the forecast itself, the system
    // handles back.
    BackHandler(enabled = shown != Shown.FORECAST, onBack = back)

    val sources = settings.sources
    // Keyed on the id, the coordinates and the sources. A new or moved place, or a changed source
    // list, restarts the loads.
    LaunchedEffect(place.id, place.lat, place.lon, sources) {
        g.forecasts.ensure(place, sources)
        // A place without its own elevation uses the value g.forecasts.elevation gives for it.
        g.observations.ensure(place, place.elevation ?: g.forecasts.elevation(place))
        g.settings.touch(place)
    }
    // Keyed on the spot rather than the whole place, so touch's new seen mark does not restart it.
    LifecycleResumeEffect(place.id, place.lat, place.lon) {
        // Only the device's own location gets a job. It is launched in the graph's scope, not the
        // composition's, at each resume. Any other place gets null.
        val job = if (place.here) g.scope.launch { forecastScreenJob(context, place, g) } else null
        // The resume block must end with its pause-or-dispose result. forecastScreenPauseEffect
        // builds that result from the job, which may be null.
        forecastScreenPauseEffect(job)
    }

    // Only one screen is composed at a time. Returning to the forecast rebuilds ForecastView,
    // including its scroll positions.
    when (shown) {
        Shown.FORECAST -> ForecastView(place, settings, open = { shown = it })
        Shown.PLACES -> PlacesScreen(onDone = back, topBar = true)
        Shown.RADAR -> RadarScreen(place, onClose = back)
        Shown.SETTINGS -> SettingsScreen(onClose = back)
    }
}

@Composable
private fun ForecastView(place: Place, settings: Settings, open: (Shown) -> Unit) {
    val c = LocalAppColors.current
    val g = LocalContext.current.graph
    val loads by g.forecasts.state.collectAsState()
    val measures by g.observations.state.collectAsState()

    val sources = settings.sources
    // The chosen source counts only while it is among the enabled ones; otherwise the first
    // enabled source is shown. sources must not be empty, or first() throws.
    val source = settings.source.takeIf { it in sources } ?: sources.first()
    // A null load means none has been started for this place and source, and it shows as loading.
    val load = loads[g.forecasts.key(place, source)]
    val forecast = load?.forecast
    // The other sources' finished forecasts, for comparison in the meteogram. Sources with no
    // forecast yet are dropped.
    val others = sources.filter { it != source }.mapNotNull { loads[g.forecasts.key(place, it)]?.forecast }
    val measured = measures[place.id]
    // The zone is recomputed only when the time-zone id changes.
    val zone = remember(place.timezoneId) { place.zone() }
    // Read at each recomposition, so "now" moves only when something else recomposes the view.
    val now = System.currentTimeMillis() / 1000

    // Runs again whenever the chart's hour width changes.
    LaunchedEffect(g.chart.hourDp) { forecastScreenSettle(g, g.chart.hourDp) }

    Column(Modifier.fillMaxSize().background(c.bg).statusBarsPadding().navigationBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().height(56.dp).padding(start = 20.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                // With fill = false, the name can shrink to make room for the last-place chip but
                // does not stretch. A tap opens the places screen.
                Row(
                    Modifier.weight(1f, fill = false).clickable { open(Shown.PLACES) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        place.name, style = appText(20.sp, FontWeight.SemiBold, c.textStrong),
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false),
                    )
                    Icon(AppIcons.chevronDown, null, Modifier.padding(start = 4.dp).size(18.dp), c.iconSoft)
                }
                // A shortcut back to the previously shown place, at most 120 dp wide. A tap
                // selects it through settings.
                settings.last?.let { last ->
                    Row(
                        Modifier.padding(start = 12.dp).widthIn(max = 120.dp).clickable { g.settings.select(last) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(AppIcons.swap, null, Modifier.size(16.dp), c.iconSoft)
                        Text(
                            last.name, style = appText(14.sp, color = c.muted),
                            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 4.dp),
                        )
                    }
                }
            }
            // Refresh forces both loads again, whatever they already hold.
            AppIconButton(AppIcons.refresh, "Refresh", {
                g.forecasts.ensure(place, sources, force = true)
                g.observations.ensure(place, place.elevation ?: g.forecasts.elevation(place), force = true)
            })
            // The radar button is shown only for places inside the radar image's bounds.
            if (RadarImage.covers(place.lat, place.lon)) {
                AppIconButton(AppIcons.radar, "Radar", { open(Shown.RADAR) })
            }
            AppIconButton(AppIcons.settings, "Settings", { open(Shown.SETTINGS) })
        }

        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp)) {
                // One tab per enabled source. Picking one writes it to settings, and the new
                // Settings value recomposes the view with that source.
                for (s in sources) {
                    Text(
                        s.label,
                        style = appText(14.sp, FontWeight.Medium, if (s == source) c.accent else c.muted),
                        modifier = Modifier
                            .selectable(s == source) { g.settings.edit { it.copy(source = s) } }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                    )
                }
            }

            when {
                // Loading comes first, then an error, then a place outside the area, then the run
                // line. A load with none of these and no forecast falls back to "Loading…".
                load == null || load.loading -> Line("Loading…", c.muted)
                load.error != null -> Line(load.error, c.error)
                load.outside -> Line("Outside ${source.label}'s area", c.muted)
                // For example "Run 06:00 · fetched 07:12 · detail". The run time is left out when
                // issued is null, and fetchedAt is in ms, hence the division by 1000.
                forecast != null -> Line(
                    listOfNotNull(
                        forecast.issued?.let { "Run ${clock(it, zone)}" },
                        "fetched ${clock(forecast.fetchedAt / 1000, zone)}",
                        forecast.detail,
                    ).joinToString(" · "),
                    c.muted,
                )
                else -> Line("Loading…", c.muted)
            }

            if (forecast != null) {
                // The readout follows the chart cursor while one is set, and says "Now" only when
                // there is none.
                Readout(forecast, measured?.observed, place, g.chart.cursor ?: now, g.chart.cursor == null)
                Meteogram(
                    forecast, others, measured?.observed, showTrace = settings.compare,
                    place = place, zone = zone, now = now, state = g.chart,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
            }

            val observed = measured?.observed
            when {
                // The same order as the forecast status: loading, then error, then no station,
                // then the stations used.
                measured == null || measured.loading -> Line("Loading observations…", c.muted)
                measured.error != null -> Line(measured.error, c.error)
                measured.none || observed == null -> Line("No station nearby", c.muted)
                else -> {
                    Line("${observed.network}: ${observed.station.describe()}", c.muted)
                    // Each further station used for another quantity gets a line of its own.
                    for ((what, station) in observed.also) Line("$what: ${station.describe()}", c.muted)
                }
            }
        }
    }
}

@Composable
private fun Line(text: String, color: Color) {
    // Tabular figures keep times and numbers aligned from line to line.
    Text(
        text, style = appText(13.sp, color = color, tabular = true),
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
    )
}

/**
 * Day names in English whatever the device locale, as in "Mon 14:30".
 */
private val WHEN = DateTimeFormatter.ofPattern("EEE HH:mm", Locale.ENGLISH)

/**
 * The weather at [t]: the period's symbol and words, temperature, wind and precipitation. Where
 * the observations reach [t], their temperature and wind are preferred.
 */
@Composable
private fun Readout(forecast: Forecast, observed: Observed?, place: Place, t: Long, isNow: Boolean) {
    val c = LocalAppColors.current
    // May be null. Then no symbol is drawn, and the precipitation goes through millimetres(NaN),
    // which shows "–".
    val period = forecast.period(t)
    val symbol = period?.symbol
    // Observations are used only when t lies between their first and last times. Outside that
    // span, every value comes from the forecast.
    val seen = observed?.takeIf { it.time.isNotEmpty() && t in it.time.first()..it.time.last() }

    fun value(column: Int): Float {
        // An observed value at t, interpolated by at. A NaN, meaning no observation or a gap in
        // it, falls back to the forecast's value at t.
        val v = if (seen != null) seen.at(seen.values[column], t) else Float.NaN
        return if (!v.isNaN()) v else forecast.at(forecast.values[column], t)
    }

    // The nearest sample, not an interpolation: directions do not average across north.
    fun sample(column: Int): Float {
        // A negative index means no nearest observation, so the forecast's nearest sample is used
        // instead.
        val i = seen?.nearest(t) ?: -1
        if (seen != null && i >= 0 && !seen.values[column][i].isNaN()) return seen.values[column][i]
        val j = forecast.nearest(t)
        return if (j < 0) Float.NaN else forecast.values[column][j]
    }

    val speed = value(Series.WIND_SPEED)
    // "–" without a speed. For example, 3.6 m/s at 200° gives "4 m/s S". A NaN direction gives an
    // empty compass point, and trim drops the trailing space, leaving "4 m/s".
    val wind = if (speed.isNaN()) "–" else "${speed.roundToInt()} m/s ${compass(sample(Series.WIND_DIR))}".trim()

    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Day or night is judged from t and the place's coordinates, so the symbol matches the
        // instant shown, not the present.
        if (symbol != null) SymbolIcon(symbol, night = !isDay(t, place.lat, place.lon), 36.dp)
        // The start padding applies only beside a symbol, so without one the text lines up with
        // the left edge.
        Column(Modifier.weight(1f).padding(start = if (symbol != null) 12.dp else 0.dp)) {
            Text(
                listOfNotNull(
                    if (isNow) "Now" else WHEN.withZone(place.zone()).format(Instant.ofEpochSecond(t)),
                    symbol?.words(),
                ).joinToString(" · "),
                style = appText(13.sp, color = c.muted),
            )
            // Three figures separated by three spaces, for example "−3°   4 m/s S   0.2 mm".
            Text(
                listOf(degrees(value(Series.TEMPERATURE)), wind, millimetres(period?.precip ?: Float.NaN))
                    .joinToString("   "),
                style = appText(18.sp, FontWeight.Medium, c.textStrong, tabular = true),
            )
        }
    }
}
