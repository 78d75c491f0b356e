package cz.torrezo.weather

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

/**
 * Values the card shows, computed once from the raw series.
 */
internal class Prepared(
    val f: Forecast,
    val others: List<Forecast>,
    val obs: Observed?,
    place: Place,
    zone: ZoneId,
) {
    /** Observed hours that carry a precipitation value. */
    val bars: List<Period> = obs?.hourly?.filter { !it.precip.isNaN() }.orEmpty()

    /** Observed hours that carry a weather symbol. */
    val obsSymbols: List<Period> = obs?.hourly?.filter { it.symbol != null }.orEmpty()
    val obsTemp = obs?.has(Series.TEMPERATURE) == true
    val obsWind = obs?.has(Series.WIND_SPEED) == true
    val obsPressure = obs?.has(Series.PRESSURE) == true
    val obsCloud = obs != null && (obs.has(Series.CLOUD_LOW) || obs.has(Series.CLOUD_MID) || obs.has(Series.CLOUD_HIGH))
    val deviations: List<Deviation> =
        deviations(listOf(f) + others).filter { it.source != f.source }.sortedByDescending { abs(it.by) }

    val t0: Long; val t1: Long; val nights: List<Pair<Long, Long>>

    // Shared value scales, computed over every series, so all of them draw against the same axis.
    val temp: Scale
    /** At least 2, so a dry span still gets a scale. */
    val rateMax: Float
    val windMax: Float
    val pressure: Scale
    /**
     * Per-hour maximum precipitation rate among the other forecasts, starting at [envelopeStart];
     * NaN where none of them has a value.
     */
    val envelopeStart: Long; val envelope: FloatArray

    /** One entry per calendar day from [t0] to [t1]. */
    val days: List<Day>

    init {
        // Shadows the constructor parameter: here `others` also holds the main forecast, while
        // `this.others` below does not.
        val others = listOf(f) + others
        val series = others + listOfNotNull(obs)
        t0 = series.minOf { it.start }
        t1 = series.maxOf { it.end }
        nights = nights(t0, t1, place.lat, place.lon)

        temp = Scale.whole(series.flatMap { it.temperature.asList() }.filterNot(Float::isNaN), 6f)

        val rates = others.flatMap { it.periods }
            .map { max(it.precip, if (it.precipMax.isNaN()) 0f else it.precipMax) / it.hours } +
            bars.map { it.precip / it.hours }
        rateMax = niceCeil(maxOf(2f, rates.filterNot(Float::isNaN).maxOrNull() ?: 0f))

        // Rounded up to a multiple of 5 with a floor of 10, e.g. a 12.3 peak gives 15.
        windMax = max(10f, ceil(series.maxOf { maxOf(it.windSpeed.maxValid(), it.gust.maxValid()) } / 5f) * 5f)

        pressure = Scale.around(
            series.flatMap { it.pressure.asList() }.filterNot(Float::isNaN),
            10f,
            floatArrayOf(5f, 10f, 20f, 50f),
            4,
        )

        // Floored to a whole hour, e.g. t0 = 5400 gives 3600, so slot h covers one clock hour.
        envelopeStart = t0 / H * H
        // The +1 keeps a slot for the hour that contains t1.
        val n = ((t1 - envelopeStart) / H + 1).toInt()
        envelope = FloatArray(n) { Float.NaN }
        for (o in this.others) for (p in o.periods) {
            if (p.precip.isNaN()) continue
            val rate = p.precip / p.hours
            val a = ((p.start - envelopeStart) / H).toInt()
            // Periods are half-open, [start, end).
            val b = ((p.end - 1 - envelopeStart) / H).toInt()
            // Written as a negated comparison so a NaN slot, which compares false, takes the first
            // rate found; afterwards only a larger rate replaces it.
            for (h in a..b) if (h in envelope.indices && !(envelope[h] >= rate)) envelope[h] = rate
        }

        // MIN_VALUE makes the later maxOf fall back to the day start; adding 1 to it cannot
        // overflow.
        val nowObsBar = if (obsTemp) obs!!.time.last() else Long.MIN_VALUE
        val lastBarEnd = bars.lastOrNull()?.end ?: Long.MIN_VALUE

        val days = ArrayList<Day>()
        var date = Instant.ofEpochSecond(t0).atZone(zone).toLocalDate()
        val today = ZonedDateTime.now(zone).toLocalDate()
        while (true) {
            val a = ZonedDateTime.of(date, LocalTime.MIDNIGHT, zone).toEpochSecond()
            // Stops at the first day that starts after t1, so the day holding t1 is still
            // included.
            if (a > t1) break
            val b = ZonedDateTime.of(date.plusDays(1), LocalTime.MIDNIGHT, zone).toEpochSecond()

            // Temperature range of the day: observations where present, the forecast after them.
            var lo = Float.NaN; var hi = Float.NaN
            fun widen(s: Series, from: Long) {
                for (i in s.time.indices)
                    if (from <= s.time[i] && s.time[i] < b && !s.temperature[i].isNaN()) {
                        lo = if (lo.isNaN()) s.temperature[i] else minOf(lo, s.temperature[i])
                        hi = if (hi.isNaN()) s.temperature[i] else maxOf(hi, s.temperature[i])
                    }
            }
            if (obsTemp) widen(obs!!, a)
            // The forecast only counts after the last observed time, so the same hour is never
            // counted twice.
            widen(f, maxOf(a, nowObsBar + 1))

            // Day total: observed hours, then forecast periods after the last observed one.
            val rain = (bars.filter { it.start in a until b } +
                f.periods.filter { maxOf(a, lastBarEnd) <= it.start && it.start < b && !it.precip.isNaN() })
                .sumOf { it.precip.toDouble() }.toFloat()

            val caption = buildString {
                if (!lo.isNaN()) append(degrees(lo)).append(" / ").append(degrees(hi))
                // Totals below 0.05 are left out of the caption.
                if (rain >= .05f) append("  ").append(millimetres(rain))
            }

            days += Day(
                a, b,
                when (date) {
                    today -> "Today"
                    today.plusDays(1) -> "Tomorrow"
                    today.minusDays(1) -> "Yesterday"
                    else -> date.format(DAY)
                },
                date.format(DAY_SHORT),
                caption,
            )
            date = date.plusDays(1)
        }
        this.days = days
    }

    companion object {
        private const val H = 3600L
        private val DAY = DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH)
        private val DAY_SHORT = DateTimeFormatter.ofPattern("EEE d", Locale.ENGLISH)
    }
}
