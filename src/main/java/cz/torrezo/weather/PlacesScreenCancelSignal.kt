/*
 * Cancels the held signal on every call, whatever throwable, even null, is passed.
 */
package cz.torrezo.weather

import androidx.core.os.CancellationSignal

internal class PlacesScreenCancelSignal(
    private val signal: CancellationSignal
) : (Throwable?) -> Unit {

    override operator fun invoke(e: Throwable?) {
        signal.cancel()
    }
}
