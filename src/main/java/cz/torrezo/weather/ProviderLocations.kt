/*
 * Asks each listed provider except the passive one for a single current location, each in its own
 * child coroutine of the producer, and sends each non-null result into the producer's channel.
 * Fixes arrive in whatever order the providers answer.
 */
package cz.torrezo.weather

import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun ProducerScope<Location>.sendProviderLocations(providers: List<String>, manager: LocationManager, context: Context) {
    providers.forEach { provider ->
        if (provider != LocationManager.PASSIVE_PROVIDER) {
            launch {
                val location = suspendCancellableCoroutine<Location?> { cont ->
                    val cancellationSignal = CancellationSignal()
                    // If the coroutine is cancelled, for example when the producer closes, the
                    // pending platform request is cancelled too.
                    cont.invokeOnCancellation { cancellationSignal.cancel() }

                    try {
                        LocationManagerCompat.getCurrentLocation(manager, provider, cancellationSignal, ContextCompat.getMainExecutor(context)) {
                            cont.resume(it)
                        }
                    } catch (e: Throwable) {
                        // If the request throws, for example without location permission, it
                        // resumes with null, so that provider sends nothing.
                        cont.resume(null)
                    }
                }

                if (location != null) {
                    send(location)
                }
            }
        }
    }
}
