package cz.torrezo.weather

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

private fun rad(deg: Double) = Math.toRadians(deg)

/** Standard altitude for sunrise/sunset including refraction and solar radius. */
const val HORIZON = -0.833

/**
 * Solar altitude in degrees for the given epoch seconds and location.
 * Low-precision solar position.
 */
fun sunElevation(t: Long, lat: Double, lon: Double): Double {
    val n = t / 86400.0 - 10957.5                      // days since J2000.0
    val g = (357.529 + 0.98560028 * n).mod(360.0)
    val ls = (280.459 + 0.98564736 * n).mod(360.0) + 1.915 * sin(rad(g)) + 0.020 * sin(2 * rad(g))
    val eps = 23.439 - 3.6e-7 * n
    val alpha = atan2(cos(rad(eps)) * sin(rad(ls)), cos(rad(ls)))   // right ascension
    val delta = asin(sin(rad(eps)) * sin(rad(ls)))                   // declination
    val gmst = (18.697374558 + 24.06570982441908 * n).mod(24.0)
    val ha = rad(gmst * 15.0 + lon) - alpha                          // local hour angle
    return Math.toDegrees(asin(sin(rad(lat)) * sin(delta) + cos(rad(lat)) * cos(delta) * cos(ha)))
}

fun isDay(t: Long, lat: Double, lon: Double) = sunElevation(t, lat, lon) > HORIZON

/**
 * Intervals in [from, to) when the sun is below [HORIZON], coarsely scanned every [step]
 * seconds and refined by linear interpolation at the crossings.
 */
fun nights(from: Long, to: Long, lat: Double, lon: Double, step: Long = 600): List<Pair<Long, Long>> {
    if (to <= from) return emptyList()
    val out = mutableListOf<Pair<Long, Long>>()
    var t = from
    var prevEl = sunElevation(t, lat, lon) - HORIZON
    // Starting below the horizon opens a night at from.
    var nightStart: Long? = if (prevEl <= 0) t else null
    while (t < to) {
        // The last step is shortened so no sample falls past to.
        val tn = min(t + step, to)
        val el = sunElevation(tn, lat, lon) - HORIZON
        // Zero counts as below the horizon, matching the start check and isDay.
        if ((prevEl > 0) != (el > 0)) {
            // Signs differ here, so the fraction lies in [0, 1]; e.g. prevEl 2, el -1 and a 600 s
            // step put the crossing 400 s after t.
            val cross = t + ((tn - t) * (prevEl / (prevEl - el))).toLong()
            if (prevEl > 0) nightStart = cross                      // sunset
            else {                                                  // sunrise
                out.add((nightStart ?: from) to cross)
                nightStart = null
            }
        }
        prevEl = el
        t = tn
    }
    // A night still open at the end is closed at to.
    if (nightStart != null) out.add(nightStart to to)
    return out
}
