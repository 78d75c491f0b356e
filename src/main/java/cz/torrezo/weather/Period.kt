package cz.torrezo.weather

/**
 * One span of time, unix seconds.  `precip` is the amount for the whole span, mm,
 * NaN where there is none.
 */
class Period(
    val start: Long,
    val end: Long,
    val precip: Float,
    /** Range bounds, mm, where the source has them. NaN otherwise. */
    val precipMin: Float = Float.NaN,
    val precipMax: Float = Float.NaN,
    /** What falls. */
    val kind: Precip = Precip.RAIN,
    /** The weather symbol for the span, if any. */
    val symbol: Symbol? = null,
) {
    /** How many hours the span covers. */
    val hours: Float get() = (end - start) / 3_600f
}
