package cz.torrezo.weather

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/** Loads the recent frames of the CHMI radar composite, newest last. */
class Radar(private val http: Http) {

    // Looks back up to 5 slots of 5 minutes for the newest published frame.
    private suspend fun newest(): Long? {
        // Rounds down to a 5-minute boundary in epoch seconds, so 12:07:30 becomes 12:05:00.
        val latest = System.currentTimeMillis() / 1000 / 300 * 300
        var lastError: IOException? = null
        repeat(5) { step ->
            try {
                if (http.bytesOrNull(RadarImage.url(latest - step * 300L)) != null) return latest - step * 300L
            } catch (e: IOException) {
                lastError = e
            }
        }
        // Throws only when no slot was found and at least one request failed. If every request
        // simply found nothing, the result is null.
        lastError?.let { throw it }
        return null
    }

    /** Up to [minutes] of history, every 5 minutes for a short window, every 20 minutes for a long one. */
    suspend fun frames(minutes: Int, dark: Boolean): List<RadarFrame> = coroutineScope {
        val step = if (minutes <= 180) 300L else 1200L
        val latest = newest() ?: return@coroutineScope emptyList()
        // Example: 60 minutes with a 300 s step gives 12, so 13 frames including the newest.
        val count = minutes * 60 / step
        val times = (0..count).map { latest - it * step }.reversed()
        // At most 6 frames download and decode at once.
        val gate = Semaphore(6)
        times.map { time ->
            async {
                gate.withPermit {
                    // A frame that is missing or fails to load is dropped.
                    val bytes = runCatching { http.bytesOrNull(RadarImage.url(time)) }.getOrNull() ?: return@withPermit null
                    val bitmap = withContext(Dispatchers.Default) { RadarImage.decode(bytes, dark) }
                    bitmap?.let { RadarFrame(time, it) }
                }
            }
        }.awaitAll().filterNotNull()
    }
}
