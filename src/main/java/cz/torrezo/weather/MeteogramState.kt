package cz.torrezo.weather

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Mutable meteogram state: the visible time window (left unix edge + hour zoom)
 * and the cursor time.
 */
class MeteogramState(hourDp: Float) {
    /** Unix time at the left edge of the visible window. NaN until set. */
    var left by mutableDoubleStateOf(Double.NaN)

    /** dp per hour of the chart, kept within [MIN_HOUR_DP]..[MAX_HOUR_DP] initially. */
    var hourDp by mutableFloatStateOf(hourDp.coerceIn(MIN_HOUR_DP, MAX_HOUR_DP))

    /** Unix time of the cursor; null = none. */
    var cursor by mutableStateOf<Long?>(null)

    companion object {
        // Bounds for hourDp. Only the constructor clamps to them; a later assignment to hourDp is
        // stored as given.
        const val MIN_HOUR_DP = 2.5f
        const val MAX_HOUR_DP = 28f
    }
}
