package cz.torrezo.weather

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ModelTest {
    private fun temps(vararg t: Float) = Series(LongArray(t.size) { it * 3600L },
        Series.blank(t.size).also { t.copyInto(it[0]) }, emptyList())

    private fun fc(source: Source, vararg t: Float) = Forecast(source, 0, null, null, null, temps(*t))

    @Test fun deviationsMarkRunsApartFromAllOtherModels() {
        val a = fc(Source.YR, 10f, 10f, 14f, 15f, 14f, 6f, 5f, 6f, 10f, 10f)
        val b = fc(Source.ICON, 10f, 10f, 10f, 10f, 10f, 10f, 10f, 10f, 6f, 6f)
        val c = fc(Source.GFS, 11f, 11f, 11f, 11f, 11f, 11f, 11f, 11f, 11f, 11f)
        fun d(list: List<Deviation>) = list.map { "${it.source.id}@${it.time / 3600}:${it.value}/${it.by}" }
        // A's runs above the warmest and below the coldest other split at the change of sign; B's 2 h run is too short.
        assertEquals(listOf("yr@3:15.0/4.0", "yr@6:5.0/-5.0"), d(deviations(listOf(a, b, c))))
        assertEquals(listOf("yr@3:15.0/4.0", "yr@6:5.0/-5.0", "icon@8:6.0/-4.0"), d(deviations(listOf(a, b, c), minHours = 2)))
        // Pieces of two hours: each three-hour run gives two marks.
        assertEquals(listOf("yr@2:14.0/3.0", "yr@3:15.0/4.0", "yr@5:6.0/-4.0", "yr@6:5.0/-5.0"),
            d(deviations(listOf(a, b, c), every = 7200)))
        // Three models with temperature are needed.
        val none = Forecast(Source.ECMWF, 0, null, null, null, temps(Float.NaN, Float.NaN))
        assertEquals(emptyList<Deviation>(), deviations(listOf(a, b, none)))
    }

    @Test fun scaleAroundWholeAndTicks() {
        fun s(x: Scale) = listOf(x.lo, x.hi, x.step)
        val steps = floatArrayOf(1f, 2f, 5f)
        assertEquals(listOf(0f, 20f, 5f), s(Scale.around(listOf(3f, 17f), 0f, steps, 6)))
        assertEquals(listOf(8f, 13f, 1f), s(Scale.around(listOf(10f, 11f), 4f, steps, 10))) // widened to 8.5..12.5
        assertEquals(listOf(0f, 100f, 2f), s(Scale.around(listOf(0f, 100f), 0f, floatArrayOf(1f, 2f), 5))) // last step
        assertEquals(listOf(-1f, 1f, 1f), s(Scale.around(emptyList(), 2f, steps, 10)))
        assertEquals(listOf(1f, 6f, 1f), s(Scale.whole(listOf(2.3f, 4.8f), 5f)))
        assertEquals(listOf(2f, 4f, 1f), s(Scale.whole(listOf(2f, 3f), 2f))) // a tie widens hi
        assertEquals(listOf(0f, 5f, 10f, 15f, 20f), Scale(0f, 20f, 5f).ticks)
        assertEquals(11, Scale(0f, 1f, 0.1f).ticks.size) // rounding drift does not lose the last tick
    }

    @Test fun symbolCodesRoundTripAndRejectInvalid() {
        assertEquals(362, Symbol(Sky.PARTLY, Precip.RAIN, 3, thunder = true).code())
        for (sky in Sky.entries) for (p in Precip.entries) for (i in 0..3) for (sh in listOf(false, true))
            for (th in listOf(false, true)) Symbol(sky, p, i, sh, th).let { assertEquals(it, Symbol.of(it.code())) }
        assertNull(Symbol.of(-1))
        assertNull(Symbol.of(5))
        assertEquals(Symbol(Sky.FAIR), Symbol.of(512 + 1))
    }

    @Test fun observedHourlySumsShortReadings() {
        val h = 36_000L
        fun r(from: Long, to: Long, mm: Float = 0.5f) = Period(h + from, h + to, mm)
        val series = Series(longArrayOf(h + 3600, h + 9000), Series.blank(2).also { it[0][0] = 0f; it[0][1] = 1f },
            listOf(0.1f, 0.2f, 0.3f, 0.1f, 0.1f, 0.2f).mapIndexed { i, mm -> r(i * 600L, i * 600L + 600, mm) } +
                listOf(r(3600, 4200), r(4200, 4800), r(4800, 5400, Float.NaN)) + // 20 minutes of rain: dropped
                listOf(r(7200, 7800), r(7800, 8400), r(8400, 9000)) +            // exactly half an hour: kept
                listOf(r(10800, 14400, 2f)) +                                      // already hourly: kept as is
                listOf(r(14400, 15000, 0.3f), r(15000, 15600, 0.3f), r(15600, 16200, 0.3f)))
        val o = Observed("chmi", Station("A", "A", 0.0, 0.0, null, 0.0), emptyList(), 0, series)
        assertEquals(listOf(
            "0-3600 1.00 SNOW",     // temperature 0 at the hour's end
            "4800-5400 NaN RAIN",   // no amount: not a reading to sum
            "7200-9000 1.50 SLEET", // 1 °C
            "10800-14400 2.00 RAIN",
            "14400-16200 0.90 RAIN", // no temperature within an hour
        ), o.hourly.map { "${it.start - h}-${it.end - h} ${"%.2f".format(java.util.Locale.ROOT, it.precip)} ${it.kind}" })
    }

    @Test fun nightsOverAKnownSummerDayInPrague() {
        val d = 1_718_928_000L // 2024-06-21T00:00Z; Prague's sun sets at 21:16 CEST and rises at 04:53
        val set = d + 19 * 3600 + 16 * 60
        val rise = d + 86_400 + 2 * 3600 + 53 * 60
        fun n(from: Long, to: Long, lat: Double = 50.08) = nights(from, to, lat, 14.42)
        fun near(e: Long, a: Long) = assertEquals(e.toDouble(), a.toDouble(), 180.0)
        n(d + 12 * 3600, d + 36 * 3600).single().let { near(set, it.first); near(rise, it.second) }
        // Starting in the night opens it at from; a night still open at to closes there.
        n(d + 86_400, d + 36 * 3600).single().let { assertEquals(d + 86_400, it.first); near(rise, it.second) }
        n(d + 12 * 3600, d + 22 * 3600).single().let { near(set, it.first); assertEquals(d + 22 * 3600, it.second) }
        assertEquals(emptyList<Any>(), n(d, d))
        // At 78° N: midnight sun in June, polar night in December.
        assertEquals(emptyList<Any>(), n(d, d + 86_400, 78.2))
        val dec = 1_734_739_200L // 2024-12-21T00:00Z
        assertEquals(listOf(dec to dec + 86_400), n(dec, dec + 86_400, 78.2))
    }
}
