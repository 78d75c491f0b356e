package cz.torrezo.weather

import org.json.JSONObject

/** A place to show the weather for; [here] marks the device's own location. */
data class Place(
    val id: String,
    val name: String,
    val region: String,
    val lat: Double,
    val lon: Double,
    val elevation: Double? = null,
    val timezoneId: String? = null,
    val starred: Boolean = false,
    /** When it was last selected or shown, epoch ms. */
    val seen: Long = 0,
    val here: Boolean = false,
) {
    /** How far back, ms, the points kept for this place reach. */
    val keep: Long get() = if (starred) Settings.STAR_KEEP_MS else Settings.KEEP_MS

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("region", region)
        .put("lat", lat).put("lon", lon)
        .putOpt("elevation", elevation).putOpt("timezone", timezoneId)
        .put("starred", starred).put("seen", seen).put("here", here)

    companion object {
        fun fromJson(o: JSONObject) = Place(
            o.getString("id"), o.getString("name"), o.optString("region"),
            o.getDouble("lat"), o.getDouble("lon"),
            if (o.has("elevation")) o.getDouble("elevation") else null,
            if (o.has("timezone")) o.getString("timezone") else null,
            o.optBoolean("starred"), o.optLong("seen"), o.optBoolean("here"),
        )
    }
}
