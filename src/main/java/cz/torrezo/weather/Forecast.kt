package cz.torrezo.weather

/**
 * One model's forecast: a [series], when it was fetched, when this model run was
 * [issued] (null when unknown), a detail text and the elevation (null when unknown).
 */
class Forecast(
    val source: Source,
    val fetchedAt: Long,
    val issued: Long?,
    val detail: String?,
    val elevation: Double?,
    series: Series,
) : Series(series.time, series.values, series.periods) {
    /** A copy of this forecast over a different [series]; the source, fetch time,
     *  detail and elevation come along. [issued] overrides the carried run. */
    fun with(series: Series = this, issued: Long? = this.issued) =
        Forecast(source, fetchedAt, issued, detail, elevation, series)
}
