/*
 * Holds a weather time series as ascending timestamps with parallel float columns, plus a separate
 * list of periods, and supports trimming, splicing, lookup, interpolation and a JSON round trip.
 * since and then build new Series by copying chosen indices from every column, so each column must
 * be as long as time. nearest and at use binary search, so time must be sorted ascending. toJson
 * and fromJson share one positional layout: columns by index, and each period as a seven-element
 * array.
 */
package cz.torrezo.weather

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/** Parallel arrays aligned to [time]. [values] is indexed by the column constants below,
 *  NaN where a value is missing. [periods] are kept apart from [time]. */
open class Series(val time: LongArray, val values: Array<FloatArray>, val periods: List<Period>) {

    val temperature: FloatArray get() = values[TEMPERATURE]
    val dewPoint: FloatArray get() = values[DEW_POINT]
    val humidity: FloatArray get() = values[HUMIDITY]
    val pressure: FloatArray get() = values[PRESSURE]
    val cloud: FloatArray get() = values[CLOUD]
    val cloudLow: FloatArray get() = values[CLOUD_LOW]
    val cloudMid: FloatArray get() = values[CLOUD_MID]
    val cloudHigh: FloatArray get() = values[CLOUD_HIGH]
    val windSpeed: FloatArray get() = values[WIND_SPEED]
    val windDir: FloatArray get() = values[WIND_DIR]
    val gust: FloatArray get() = values[GUST]

    /**
     * A series holding only periods is not empty.
     */
    fun isEmpty(): Boolean = time.isEmpty() && periods.isEmpty()

    /** The earlier of the first time point and the first period's start */
    val start: Long get() = minOf(
        time.firstOrNull() ?: Long.MAX_VALUE,
        periods.firstOrNull()?.start ?: Long.MAX_VALUE,
    )

    /** The later of the last time point and the last period's end */
    val end: Long get() = maxOf(
        time.lastOrNull() ?: 0L,
        periods.lastOrNull()?.end ?: 0L,
    )

    /** Whether the column holds at least one value that isn't NaN. */
    fun has(column: Int): Boolean = values[column].any { !it.isNaN() }

    fun since(from: Long) : Series {
        // When nothing lies before from, the same instance is returned, not a copy.
        if (start >= from) {
            return this
        }
        // Periods are kept whole if they end after from, so one straddling from keeps its earlier
        // start.
        val times = time.indices.filter { time[it] >= from }
        return Series(
            LongArray(times.size) { time[times[it]] },
            Array(COLUMNS) { c -> FloatArray(times.size) { values[c][times[it]] } },
            periods.filter { it.end > from }
        )
    }

    /**
     * Joins the points of this before cut with those of next at or after cut, and this's periods
     * starting before cut with next's periods starting at or after lastEnd.
     */
    fun then(next: Series, cut: Long): Series {
        val left = time.indices.filter { time[it] < cut }
        val right = next.time.indices.filter { next.time[it] >= cut }
        val len = left.size + right.size
        // lastEnd is the end of the last period of this, in list order, that starts before cut, or
        // cut if later, so next's periods cannot overlap it. Example: cut 100 and a kept period
        // ending 130 drop a period of next starting at 120 but keep one starting at 130.
        val lastEnd =  maxOf(cut, periods.filter { it.start < cut }.lastOrNull()?.end ?: cut)
        return Series(
            LongArray(len) { if (it < left.size) time[left[it]] else next.time[right[it - left.size]] },
            Array(COLUMNS) { c -> FloatArray(len) { if (it < left.size) values[c][left[it]] else next.values[c][right[it - left.size]] } },
            periods.filter { it.start < cut } + next.periods.filter { it.start >= lastEnd }
        )
    }

    /** Index of the time point nearest to [t], or -1 when it lies farther than [tolerance]. */
    fun nearest(t: Long, tolerance: Long = 10_800L): Int {
        if (time.isEmpty()) return -1
        val found = time.binarySearch(t)
        // A negative result from binarySearch encodes the insertion point i; the nearer of
        // time[i-1] and time[i] wins, and a tie goes to the earlier. Example: time [0, 3600], t
        // 1800 gives found -2, i 1, j 0.
        val j = if (found >= 0) found else {
            val i = -found - 1
            if (i == 0) 0 else if (i == time.size) time.size - 1 else
                if (t - time[i - 1] <= time[i] - t) i - 1 else i
        }
        return if (abs(time[j] - t) <= tolerance) j else -1
    }

    /** Interpolation between two closest neighbours */
    fun at(values: FloatArray, t: Long, maxGap: Long = GAP): Float {
        // No extrapolation outside the covered range.
        if (time.isEmpty() || t < time.first() || t > time.last()) return Float.NaN
        val i = time.binarySearch(t)
        if (i >= 0) return values[i]
        val i2 = -i - 1; val i1 = i2 - 1
        // Neighbours further apart than maxGap are treated as a hole.
        if (time[i2] - time[i1] > maxGap) return Float.NaN
        // Example: time [0, 100], values [10, 20], t 25 gives f 0.25 and 12.5. The values argument
        // shadows the property and must be indexed like time; a NaN neighbour yields NaN.
        val f = (t - time[i1]).toFloat() / (time[i2] - time[i1])
        return values[i1] + (values[i2] - values[i1]) * f
    }

    /** The period covering [t], if any. */
    fun period(t: Long): Period? = periods.firstOrNull { t in it.start until it.end }

    /** `{"time":[…],"values":[[…],…],"periods":[[start,end,precip,min,max,kind,symbol],…]}` */
    fun toJson(): String = StringBuilder().run {
        append("""{"time":[""")
        time.forEachIndexed { i, t -> if (i > 0) append(','); append(t) }
        append("""],"values":[""")
        values.forEachIndexed { c, column ->
            if (c > 0) append(',')
            append('['); column.forEachIndexed { i, v -> if (i > 0) append(','); number(v) }; append(']')
        }
        append("""],"periods":[""")
        periods.forEachIndexed { i, p ->
            if (i > 0) append(',')
            append('[').append(p.start).append(',').append(p.end).append(',')
            number(p.precip); append(',')
            number(p.precipMin); append(',')
            number(p.precipMax); append(',')
            // kind is stored by ordinal, so reordering Precip entries changes the meaning of saved
            // data.
            append(p.kind.ordinal); append(',')
            // An absent symbol is written as -1 and handed back to Symbol.of when read.
            append(p.symbol?.code() ?: -1); append(']')
        }
        append("]}")
        toString()
    }

    /**
     * Column indexes into values; COLUMNS is the count every constructor here allocates.
     */
    companion object {
        const val TEMPERATURE = 0
        const val DEW_POINT = 1
        const val HUMIDITY = 2
        const val PRESSURE = 3
        const val CLOUD = 4
        const val CLOUD_LOW = 5
        const val CLOUD_MID = 6
        const val CLOUD_HIGH = 7
        const val WIND_SPEED = 8
        const val WIND_DIR = 9
        const val GUST = 10
        const val COLUMNS = 11

        /** Columns of this many NaNs. */
        fun blank(n: Int): Array<FloatArray> = Array(COLUMNS) { FloatArray(n) { Float.NaN } }

        /** Rounded to two places; NaN and infinity are written as `null`. */
        private fun StringBuilder.number(v: Float) = if (v.isNaN() || v.isInfinite()) append("null")
                else { val h = Math.round(v * 100.0); if (h % 100 == 0L) append(h / 100) else append(h / 100.0) }

        /**
         * Reverses number, which writes NaN and infinity as null.
         */
        private fun JSONArray.floatOrNaN(i: Int) =
            if (isNull(i)) Float.NaN else getDouble(i).toFloat()

        /** Reads back what [toJson] writes; a missing column comes back as NaNs. */
        fun fromJson(o: JSONObject): Series {
            val t = o.getJSONArray("time")
            val v = o.getJSONArray("values")
            val p = o.getJSONArray("periods")
            val time = LongArray(t.length()) { t.getLong(it) }
            return Series(
                time,
                Array(COLUMNS) { c ->
                    val rows = v.optJSONArray(c)
                    if (rows != null) FloatArray(time.size) { rows.floatOrNaN(it) }
                    else FloatArray(time.size) { Float.NaN }
                },
                (0 until p.length()).map { i ->
                    val a = p.getJSONArray(i)
                    Period(a.getLong(0), a.getLong(1),
                        a.floatOrNaN(2), a.floatOrNaN(3), a.floatOrNaN(4),
                        Precip.entries[a.getInt(5)], Symbol.of(a.getInt(6)))
                },
            )
        }

        /**
         * Default maxGap for at.
         */
        const val GAP = 25_200L
    }
}
