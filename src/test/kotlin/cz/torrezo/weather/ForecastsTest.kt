package cz.torrezo.weather

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ForecastsTest : Served() {
    private val brno = Place("brno", "Brno", "", 49.1952, 16.6080, elevation = 237.0)
    private val oslo = Place("oslo", "Oslo", "", 59.9139, 10.7522)
    private val both = listOf(Source.YR, Source.ALADIN)

    private fun Forecasts.load(p: Place, s: Source) = state.value.getValue(key(p, s))

    @Test fun czechPlaceLoadsYrAndAladinWithItsRun() {
        // ALADIN CZ 1 km: a run every 6 h, published 3 h later (the stand-in's meta.json).
        fun run(ms: Long) = (ms / 1000 - 3 * 3600) / 21600 * 21600
        val before = System.currentTimeMillis()
        val f = Forecasts(tmp.newFolder(), http(), scope)
        await { f.refresh(brno, both) }
        val yr = f.load(brno, Source.YR)
        val aladin = f.load(brno, Source.ALADIN)
        for (l in listOf(yr, aladin)) {
            assertTrue(!l.loading && l.error == null && !l.outside)
            assertTrue(l.forecast!!.time.size > 48 && l.forecast!!.fetchedAt >= before)
        }
        assertEquals(Source.YR to Source.ALADIN, yr.forecast!!.source to aladin.forecast!!.source)
        assertEquals("1 km", aladin.forecast!!.detail)
        assertTrue(aladin.forecast!!.issued in setOf(run(before), run(System.currentTimeMillis())))
    }

    @Test fun placeOutsideAGridIsMarkedOutsideWhileOthersLoad() {
        val f = Forecasts(tmp.newFolder(), http(), scope)
        await { f.refresh(oslo, listOf(Source.YR, Source.ALADIN, Source.ICON_EU)) }
        val aladin = f.load(oslo, Source.ALADIN)
        assertTrue(aladin.outside && aladin.forecast == null && aladin.error == null && aladin.asked > 0)
        assertNotNull(f.load(oslo, Source.YR).forecast)
        assertEquals("7 km", f.load(oslo, Source.ICON_EU).forecast!!.detail)
    }

    @Test fun failuresKeepTheForecastAndSayWhy() {
        val f = Forecasts(tmp.newFolder(), http(), scope)
        await { f.refresh(brno, both) }
        val kept = both.map { f.load(brno, it).forecast!! }
        var openMeteo = status(400, """{"error":true,"reason":"No data is available for this location"}""")
        mock { if (it.path!!.startsWith("/api.open-meteo.com/")) openMeteo else status(500, "oops") }
        await { f.refresh(brno, both, force = true) }
        assertEquals(listOf("The server answered 500", "No data is available for this location"),
            both.map { f.load(brno, it).error })
        both.forEachIndexed { i, s -> assertSame(kept[i], f.load(brno, s).forecast); assertTrue(!f.load(brno, s).loading) }
        openMeteo = status(502, "<html>Bad gateway</html>") // no JSON reason: the status is told
        await { f.refresh(brno, both, force = true) }
        assertEquals("The server answered 502", f.load(brno, Source.ALADIN).error)
    }

    @Test fun keptForecastsAreReadBackAndForgetDropsThem() {
        val dir = tmp.newFolder()
        val first = Forecasts(dir, http(), scope)
        await { first.refresh(brno, both) }
        val dead = mock { status(500) }
        val again = Forecasts(dir, http(), scope)
        await { again.refresh(brno, both) } // fresh on disk: nothing is asked for
        assertEquals(0, dead.requestCount)
        for (s in both) {
            val a = first.load(brno, s).forecast!!
            val b = again.load(brno, s)
            assertNull(b.error)
            assertEquals(listOf(a.fetchedAt, a.issued, a.detail, a.elevation, a.time.toList()),
                b.forecast!!.let { listOf(it.fetchedAt, it.issued, it.detail, it.elevation, it.time.toList()) })
        }
        assertTrue(again.kept(brno) > 0)
        again.forget(brno)
        assertEquals(0L, again.kept(brno))
        assertTrue(again.state.value.isEmpty())
        val third = Forecasts(dir, http(), scope)
        await { third.refresh(brno, both) }
        assertEquals(listOf(null, null), both.map { third.load(brno, it).forecast })
        assertEquals(2, dead.requestCount)
    }
}
