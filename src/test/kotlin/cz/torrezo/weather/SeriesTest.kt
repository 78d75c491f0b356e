/*
 * Tests Series on small hand-built series whose first value row is temperature. It covers cutting
 * with since, joining with then, lookups with nearest and at, and a JSON round trip. Times are
 * seconds in ascending order, and periods are start–end spans.
 */
package cz.torrezo.weather

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SeriesTest {
    /**
     * Fills only row 0 of a blank value table; periods get NaN precipitation.
     */
    private fun series(time: List<Long>, temp: List<Float>, vararg periods: Pair<Long, Long>) =
        Series(time.toLongArray(), Series.blank(time.size).also { temp.toFloatArray().copyInto(it[0]) },
            periods.map { Period(it.first, it.second, Float.NaN) })

    private fun spans(s: Series) = s.periods.map { it.start to it.end }

    @Test fun sinceDropsEarlierPointsAndEndedPeriods() {
        val s = series(listOf(0, 3600, 7200), listOf(1f, 2f, 3f), 0L to 3600L, 3600L to 7200L)
        // When nothing is dropped, the same instance comes back, which assertSame checks rather
        // than equality.
        assertSame(s, s.since(0))
        // 3000 falls between points, so the point at 0 goes, but the 0..3600 period, still running
        // at 3000, is kept.
        val cut = s.since(3000)
        assertEquals(listOf(3600L, 7200L), cut.time.toList())
        assertEquals(listOf(2f, 3f), cut.temperature.toList())
        assertEquals(listOf(0L to 3600L, 3600L to 7200L), spans(cut)) // a period still running at from stays
        assertEquals(listOf(3600L to 7200L), spans(s.since(3600)))
        // A period starting before the first point makes the series start earlier, so it is cut.
        assertNotSame(s, series(listOf(3600), listOf(1f), 0L to 3600L).since(1000))
    }

    @Test fun thenJoinsAtCutWithoutOverlappingPeriods() {
        val old = series(listOf(0, 3600, 7200), listOf(1f, 2f, 3f), 0L to 3600L, 3600L to 10800L)
        val new = series(listOf(3600, 7200, 10800), listOf(20f, 30f, 40f), 3600L to 7200L, 7200L to 10800L, 10800L to 14400L)
        // old supplies the points before 7200 and new supplies those from 7200 on, giving
        // temperatures 1, 2, then 30, 40.
        val j = old.then(new, 7200)
        assertEquals(listOf(0L, 3600L, 7200L, 10800L), j.time.toList())
        assertEquals(listOf(1f, 2f, 30f, 40f), j.temperature.toList())
        // The kept 3600..10800 period reaches past the cut, so next's periods before 10800 are dropped.
        assertEquals(listOf(0L to 3600L, 3600L to 10800L, 10800L to 14400L), spans(j))
    }

    @Test fun nearestPrefersEarlierOnTiesAndHonoursTolerance() {
        val s = series(listOf(0, 3600, 7200, 20000), listOf(0f, 0f, 0f, 0f))
        // 1800 is midway between 0 and 3600 and takes index 0, while 1801 takes 1. 13600 is 6400
        // from both 7200 and 20000, so the tie goes to index 2. -20000 is too far from any point,
        // but 30000, 10000 past the last point, is not.
        assertEquals(listOf(1, 0, 1, 0, -1, 3, 2), listOf(3600L, 1800L, 1801L, -100L, -20000L, 30000L, 13600L).map { s.nearest(it) })
        // With tolerance 3600, the 6400 distance to either neighbour is too far.
        assertEquals(-1, s.nearest(13600, tolerance = 3600))
        assertEquals(-1, series(emptyList(), emptyList()).nearest(0))
    }

    @Test fun atInterpolatesInsideAndGivesNaNOutsideOrAcrossGaps() {
        val s = series(listOf(0, 100, 30000), listOf(0f, 10f, 20f))
        val t = s.temperature
        // Linear from 0 to 10 over 0..100, so at 25 the value is 2.5.
        assertEquals(2.5f, s.at(t, 25), 1e-6f)
        assertEquals(10f, s.at(t, 100), 0f)
        assertTrue(listOf(-1L, 30001L, 200L).all { s.at(t, it).isNaN() }) // 100..30000 is wider than GAP
        // With a 30000 gap allowed, 200 is 100 s into the 29900 s between 100 and 30000.
        assertEquals(10f + 10f * 100 / 29900, s.at(t, 200, maxGap = 30000), 1e-5f)
    }

    @Test fun jsonRoundTripKeepsValuesPeriodsAndSymbols() {
        val v = Series.blank(2)
        // Sets values in rows 0, 3 and 10, including an infinity in row 10 to check non-finite
        // output.
        v[0][0] = 1.234f; v[3][0] = 1013f; v[3][1] = 1012.5f; v[10][1] = Float.POSITIVE_INFINITY
        val sym = Symbol(Sky.PARTLY, Precip.RAIN, 2, showers = true)
        val back = Series.fromJson(JSONObject(Series(longArrayOf(0, 3600), v, listOf(
            Period(0, 3600, 0.5f, 0.1f, Float.NaN, Precip.SNOW, sym), Period(3600, 7200, Float.NaN, kind = Precip.NONE))).toJson()))
        assertEquals(listOf(0L, 3600L), back.time.toList())
        // Two decimal places; NaN and infinity come back as NaN.
        assertEquals(listOf(1.23f, Float.NaN, 1013f, 1012.5f, Float.NaN, Float.NaN), listOf(0, 3, 10).flatMap { back.values[it].toList() })
        // Start, end, the precipitation triple, kind and symbol all survive; a missing symbol
        // reads back as null.
        assertEquals(listOf("0-3600 0.5/0.1/NaN SNOW $sym", "3600-7200 NaN/NaN/NaN NONE null"),
            back.periods.map { "${it.start}-${it.end} ${it.precip}/${it.precipMin}/${it.precipMax} ${it.kind} ${it.symbol}" })
        // Short or missing rows read back as NaN.
        val short = Series.fromJson(JSONObject("""{"time":[0,1],"values":[[5]],"periods":[]}"""))
        // Row 0 holds one value for two times, and the gust row is absent entirely.
        assertEquals(listOf(5f, Float.NaN, Float.NaN, Float.NaN), short.temperature.toList() + short.gust.toList())
    }
}
