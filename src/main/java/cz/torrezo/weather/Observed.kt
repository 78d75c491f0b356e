package cz.torrezo.weather

/**
 * An observed [Series] tagged with its network, the station behind it and further stations.
 */
class Observed(
    val network: String,
    val station: Station,
    val also: List<Pair<String, Station>>,
    val fetchedAt: Long,
    series: Series,
) : Series(series.time, series.values, series.periods) {
    /**
     * The periods with sub-hour precipitation readings summed into whole hours, grouped by the hour
     * they start in; hours covered by less than half an hour of readings are left out.
     * The other periods are kept as they are.
     */
    val hourly: List<Period> by lazy {
        val rain = periods.filter { !it.precip.isNaN() && it.end - it.start < 3_600 }
        buildList {
            addAll(periods.filterNot { it in rain })
            for ((hour, group) in rain.groupBy { it.start / 3_600 }) {
                val duration = group.sumOf { it.end - it.start }
                // Six 10-minute readings cover 3,600 s and make an hour; two cover 1,200 s and are
                // dropped.
                if (duration < 1_800) continue // too little of the hour covered
                // The kind from the temperature nearest the hour's end; rain where there is none.
                val sum = group.sumOf { it.precip.toDouble() }.toFloat()
                // A negative index means no temperature reading, which gives rain.
                val index = nearest(group.last().end, 3_600)
                val kind = (if (index >= 0) temperature[index] else Float.NaN).let { t ->
                    when {
                        t.isNaN() || t >= 1.5f -> Precip.RAIN
                        t >= 0.3f -> Precip.SLEET
                        else -> Precip.SNOW
                    }
                }
                // The end reaches at least the hour start plus the summed reading durations.
                add(Period(hour * 3_600, maxOf(group.last().end, hour * 3_600 + duration), sum, kind = kind))
            }
        }.sortedBy { it.start }
    }

    /**
     * Keeps network, station, also and fetchedAt; only the series is replaced.
     */
    fun with(series: Series) = Observed(network, station, also, fetchedAt, series)
}
