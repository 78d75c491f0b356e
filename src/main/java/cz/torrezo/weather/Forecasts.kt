package cz.torrezo.weather

import org.json.JSONObject
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.math.abs

/**
 * A blank or missing message falls back to the exception's class name.
 */
fun describe(e: Throwable): String = when (e) {
    is UnknownHostException, is ConnectException -> "No connection"
    is SocketTimeoutException -> "The server did not answer in time"
    is HttpError -> "The server answered ${e.code}"
    else -> e.message?.takeUnless { it.isBlank() } ?: e::class.java.simpleName
}

/**
 * The 999 default makes a missing coordinate never match any real place.
 */
fun sameSpot(o: JSONObject, place: Place) =
    abs(o.optDouble("lat", 999.0) - place.lat) < 0.02 &&
        abs(o.optDouble("lon", 999.0) - place.lon) < 0.03
