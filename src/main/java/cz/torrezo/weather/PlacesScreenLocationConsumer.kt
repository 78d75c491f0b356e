/*
 * Adapts a location callback to a coroutine by resuming the held continuation successfully with
 * each location received, null included.
 */
package cz.torrezo.weather

import android.location.Location
import androidx.core.util.Consumer
import kotlinx.coroutines.CancellableContinuation

internal class PlacesScreenLocationConsumer(private val cont: CancellableContinuation<Location?>) :
    Consumer<Location?> {

    override fun accept(t: Location?) {
        Result.success(t).let(cont::resumeWith)
    }
}
