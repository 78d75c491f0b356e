/*
 * Returns the lifecycle result that cancels the given job, if any, when the screen pauses or the
 * effect leaves composition.
 */
package cz.torrezo.weather

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import kotlinx.coroutines.Job

fun LifecycleResumePauseEffectScope.forecastScreenPauseEffect(
    job: Job?
): LifecyclePauseOrDisposeEffectResult {
    return onPauseOrDispose {
        job?.cancel()
    }
}
