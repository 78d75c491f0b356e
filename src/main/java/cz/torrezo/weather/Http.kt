/*
 * Runs blocking OkHttp calls on the IO dispatcher through one client with a 20 MiB cache, 15 s
 * connect and 30 s read timeouts. Every request gets a fixed User-Agent and may be rerouted by
 * req. text returns the body or throws HttpError on any non-2xx status. textOrNull and bytesOrNull
 * turn a 404 into null instead.
 */
package cz.torrezo.weather

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request

/** One OkHttp client with an on-disk cache. */
class Http(cacheDir: File) {
    private val client = OkHttpClient.Builder()
        .cache(Cache(cacheDir, 20L * 1024 * 1024))
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private fun Request.Builder.ua() = header("User-Agent", USER_AGENT)

    /** With the system property `weather.base` set, each request goes to that base instead,
     *  its original host kept as the first path segment. */
    private fun req(url: String) = Request.Builder().url(
        System.getProperty("weather.base")?.let { url.replaceFirst("https://", "${it.trimEnd('/')}/") } ?: url,
    ).ua().build()

    /**
     * The body is read before the status check so that HttpError carries the server's error text;
     * a missing body becomes an empty string.
     */
    suspend fun text(url: String): String = withContext(Dispatchers.IO) {
        client.newCall(req(url)).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw HttpError(resp.code, body)
            body
        }
    }

    /** Null on 404. */
    suspend fun textOrNull(url: String): String? = try {
        text(url)
    } catch (e: HttpError) {
        // Only a 404 is absorbed; other statuses and non-HTTP I/O failures still propagate.
        if (e.code == 404) null else throw e
    }

    suspend fun bytesOrNull(url: String): ByteArray? = withContext(Dispatchers.IO) {
        client.newCall(req(url)).execute().use { resp ->
            when {
                // A 404 gives null before the success check, and a successful response without a
                // body also yields null.
                resp.code == 404 -> null
                // The body is not read here, so the error carries empty text.
                !resp.isSuccessful -> throw HttpError(resp.code, "")
                else -> resp.body?.bytes()
            }
        }
    }

    companion object {
        const val USER_AGENT = "weather-android/0.3.0 https://meteo-app.example"
    }
}
