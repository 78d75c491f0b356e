package cz.torrezo.weather

import java.util.Locale
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/** Default temperature difference, °C, from all other models for an hour to count as deviating. */
const val DEVIATION_GAP = 2.5f

/** Geographic coordinates for display, with N/S and E/W hemispheres. */
fun coordinates(lat: Double, lon: Double): String =
    "%.2f°%s %.2f°%s".format(
        Locale.ROOT,
        abs(lat), if (lat >= 0) "N" else "S",
        abs(lon), if (lon >= 0) "E" else "W",
    )

/** Great-circle distance in kilometres between two lat/lon points. */
fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val phi1 = Math.toRadians(lat1)
    val phi2 = Math.toRadians(lat2)
    val h = sin((phi2 - phi1) / 2).pow(2) +
            cos(phi1) * cos(phi2) * sin(Math.toRadians(lon2 - lon1) / 2).pow(2)
    // 12,742 km is twice the Earth's mean radius of 6,371 km, so this is 2R·asin(√h).
    return 12_742.0 * asin(sqrt(h))
}

/** An 8-point compass direction for a bearing in degrees; empty for NaN. */
fun compass(deg: Float): String =
    if (deg.isNaN()) "" else listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")[(((deg % 360 + 360) % 360) / 45f).roundToInt() % 8]


/** A whole degree with the sign made a symbol; `precise` to a tenth instead. No minus sign on a value that shows as zero. */
fun degrees(v: Float, precise: Boolean = false): String {
    if (v.isNaN()) return "–"
    val magnitude = if (precise) "%.1f".format(Locale.ROOT, abs(v)) else abs(v).roundToInt().toString()
    // With precise, −0.04 formats as "0.0", which counts as zero and loses its minus sign.
    val zero = magnitude.all { it == '0' || it == '.' }
    return (if (v < 0 && !zero) "−" else "") + magnitude + "°"
}


/**
 * A depth, mm, kept to a tenth below 9.95 and rounded to a whole millimetre from there.
 */
fun millimetres(v: Float): String =
    when {
        v.isNaN() -> "–"
        // From 9.95 a tenth would print as 10.0, so whole millimetres take over: 12.6 gives "13
        // mm".
        v < 9.95f -> "%.1f mm".format(Locale.ROOT, v)
        else -> "${v.roundToInt()} mm"
    }


/**
 * The hours where one model's temperature stands apart from all the other models.
 * `gap` is how far, °C, it must lie above the warmest or below the coldest of the others.
 * Runs of deviating hours shorter than `minHours` are skipped; longer runs are cut into pieces
 * of about `every` seconds, each marked once at its largest deviation.
 */
fun deviations(models: List<Forecast>, gap: Float = DEVIATION_GAP, minHours: Int = 3, every: Long = 24L * 60 * 60): List<Deviation> {
    val fcs = models.filter { !it.isEmpty() && it.has(Series.TEMPERATURE) }
    if (fcs.size < 3) return emptyList() // each model needs at least two others to compare against

    val step = 3600L
    // Rounds the earliest start up to a whole hour: 3,700 becomes 7,200.
    val start = fcs.minOf { it.start }.let { (it + step - 1) / step * step }
    val end = fcs.maxOf { it.end }
    val n = ((end - start) / step).toInt() + 1
    if (n <= 0) return emptyList()

    /** Each model's temperature, hour by hour. */
    val fc = fcs.map { f -> FloatArray(n) { f.at(f.temperature, start + it * step) } }
    val out = mutableListOf<Deviation>()

    for (i in fcs.indices) {
        // What is off and by how much, hour by hour; 0 where clean.
        val dev = FloatArray(n) { h ->
            val v = fc[i][h]
            if (v.isNaN()) {
                0f
            } else {
                var low = Float.POSITIVE_INFINITY
                var high = Float.NEGATIVE_INFINITY
                var peers = 0
                for (j in fcs.indices) if (j != i && !fc[j][h].isNaN()) {
                    low = minOf(low, fc[j][h]); high = maxOf(high, fc[j][h]); peers++
                }
                if (peers < 2) {
                    0f
                } else when {
                    // Positive above the others, negative below, measured from the nearest of
                    // them: 20 against 15–17 gives +3.
                    v - high >= gap -> v - high // above the warmest of them
                    low - v >= gap -> v - low   // below the coldest of them
                    else -> 0f
                }
            }
        }

        // Each run of same-signed deviation is cut into pieces; each piece gives one point at its largest deviation.
        var h = 0
        while (h < n) {
            if (dev[h] == 0f) { h++; continue }
            var e = h
            // A change of sign ends the run even without a clean hour between.
            while (e + 1 < n && dev[e + 1] != 0f && (dev[e + 1] > 0) == (dev[h] > 0)) e++
            val len = e - h + 1
            if (len >= minHours) {
                // A 48-hour run with every of one day gives 2 pieces; a run shorter than half of
                // every still gives 1.
                val pieces = maxOf(1, (len * step / every.toDouble()).roundToLong().toInt())
                for (p in 0 until pieces) {
                    // Integer split: pieces are contiguous, cover the run exactly and differ in
                    // length by at most one hour.
                    val a = h + len * p / pieces
                    val b = h + len * (p + 1) / pieces
                    var at = -1
                    var mag = 0f
                    // Strict < keeps the earliest hour on ties.
                    for (k in a until b) if (at < 0 || mag < abs(dev[k])) { at = k; mag = abs(dev[k]) }
                    if (at >= 0) out += Deviation(fcs[i].source, start + at * step, fc[i][at], dev[at])
                }
            }
            h = e + 1
        }
    }


    return out.sortedBy { it.time }
}
