package cz.torrezo.weather

import kotlin.math.ceil
import kotlin.math.floor

/** An axis worth drawing: where it starts, where it ends, and where the labels sit. */
class Scale(val lo: Float, val hi: Float, val step: Float) {
    /** Ticks from lo to hi in step increments. */
    val ticks: List<Float>
        get() = generateSequence(lo) { it + step }.takeWhile { it <= hi + step / 1000 }.toList()

    fun fraction(v: Float): Float = (v - lo) / (hi - lo)

    /** [around] widens a series narrower than [minSpan] around its middle and takes the
     *  first of [steps] whose rounded range fits in [maxTicks] ticks, or else the last one. */
    companion object {
        fun around(values: List<Float>, minSpan: Float, steps: FloatArray, maxTicks: Int): Scale {
            // An empty series counts as 0..0.
            var vmin = values.minOrNull() ?: 0f
            var vmax = values.maxOrNull() ?: 0f
            if (vmax - vmin < minSpan) {
                val mid = (vmax + vmin) / 2
                vmin = mid - minSpan / 2
                vmax = mid + minSpan / 2
            }
            for (s in steps) {
                val lo = floor(vmin / s) * s
                val hi = ceil(vmax / s) * s
                // Ticks are intervals + 1. Example: values 3..17, steps 1, 2, 5, maxTicks 6: step
                // 1 gives 14 intervals, step 2 gives 8, step 5 gives 0..20 in 4 and is taken.
                if ((hi - lo) / s <= maxTicks - 1 || s == steps.last()) return Scale(lo, hi, s)
            }
            // Reached only when steps is empty.
            error("unreachable")
        }

        /** Range rounded out to whole units and widened one unit at a time, on the side
         *  with less room, until it spans at least [minSpan]. */
        fun whole(values: List<Float>, minSpan: Float): Scale {
            var vmin = values.minOrNull() ?: 0f
            var vmax = values.maxOrNull() ?: 0f
            var lo = floor(vmin)
            var hi = ceil(vmax)
            while (hi - lo < minSpan) {
                // Ties widen hi. Example: 2.3..4.8, minSpan 5: 2..5, then 2..6, then 1..6.
                if (hi - vmax <= vmin - lo) hi += 1 else lo -= 1
            }
            return Scale(lo, hi, 1f)
        }
    }
}
