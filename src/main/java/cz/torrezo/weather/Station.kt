package cz.torrezo.weather

import java.util.Locale
import kotlin.math.roundToInt

// A measuring station and its distance in km.
class Station(
    val id: String, val name: String, val lat: Double, val lon: Double,
    val elevation: Double?, val km: Double,
) {
    // Name and distance: one decimal under 9.5 km, whole kilometres further out.
    fun describe(): String {
        // Below 9.5 one decimal is shown, e.g. 9.44 gives "9.4". From 9.5 the value is rounded,
        // e.g. 12.6 gives "13". Locale.ROOT keeps the decimal point a dot.
        val d = if (km < 9.5) "%.1f".format(Locale.ROOT, km)
                else km.roundToInt().toString()
        return "$name, $d km"
    }
}
