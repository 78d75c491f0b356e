package cz.torrezo.weather

import org.json.JSONArray
import org.json.JSONObject

/**
 * One ČHMÚ station catalogue entry: a site, its position and elevation, and a bitmask
 * of what it measures.
 */
class ChmiStation(
    val wsi: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val elevation: Double?,
    /** Bitmask of what this site logs (bits below). */
    val measures: Int,
) {
    /**
     * Parses as (measures and what) != 0, so it is true when any bit in what is set. With measures
     * 5 (TEMPERATURE or WIND), has(WIND) is true and has(RAIN) is false.
     */
    fun has(what: Int) = measures and what != 0

    /** Compact row form: [wsi, name, lat, lon, elevation|null, measures]. */
    fun toJson(): JSONArray =
        JSONArray().put(wsi).put(name).put(lat).put(lon)
            .put(elevation ?: JSONObject.NULL).put(measures)

    /**
     * Distinct powers of two, so they combine with or into one mask.
     */
    companion object {
        /** Temperature. */
        const val TEMPERATURE = 1
        /** Precipitation. */
        const val RAIN = 2
        /** Wind. */
        const val WIND = 4
        /** Pressure. */
        const val PRESSURE = 8

        // Reads the order that toJson writes; both must change together. A missing or mistyped
        // field throws JSONException.
        fun fromJson(a: JSONArray) = ChmiStation(
            wsi = a.getString(0),
            name = a.getString(1),
            lat = a.getDouble(2),
            lon = a.getDouble(3),
            elevation = if (a.isNull(4)) null else a.getDouble(4),
            measures = a.getInt(5),
        )
    }
}
