package cz.torrezo.weather

import org.json.JSONException
import org.json.JSONObject

/** A place the user has looked up, how often, and when last. */
data class Searched(val place: Place, val count: Int, val last: Long) {
    fun toJson(): JSONObject = JSONObject()
        .put("place", place.toJson())
        .put("count", count)
        .put("last", last)

    companion object {
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject) = Searched(
            Place.fromJson(o.getJSONObject("place")),
            o.optInt("count", 1),
            o.optLong("last"),
        )
    }
}
