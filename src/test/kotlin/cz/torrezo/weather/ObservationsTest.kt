package cz.torrezo.weather

import java.util.Locale
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ObservationsTest : Served() {
    private val brno = Place("brno", "Brno", "", 49.1952, 16.6080, elevation = 237.0)
    private val praha = Place("praha", "Praha", "", 50.0880, 14.4208, elevation = 202.0)
    private val oslo = Place("oslo", "Oslo", "", 59.9139, 10.7522)

    private fun Observations.measure(p: Place, force: Boolean = false): Measured {
        await { refresh(p, p.elevation, force) }
        return state.value.getValue(p.id)
    }

    private fun km(p: Place, lat: Double, lon: Double) = distanceKm(p.lat, p.lon, lat, lon)

    @Test fun czechiaIsMeasuredByChmiElsewhereByMetarAndFailureKeepsTheReading() {
        val obs = Observations(tmp.newFolder(), http(), scope)
        val cz = obs.measure(brno).observed!!
        assertEquals(Observations.CHMI, cz.network)
        assertEquals("Brno, Tuřany, " + "%.1f".format(Locale.ROOT, km(brno, 49.1530, 16.6888)) + " km", cz.station.describe())
        assertTrue(cz.time.isNotEmpty() && obs.kept(brno) > 0)

        val no = obs.measure(oslo)
        assertEquals(Observations.METAR, no.observed!!.network)
        val gardermoen = km(oslo, 60.1939, 11.1004).roundToInt()
        assertEquals("Oslo/Gardermoen airport, $gardermoen km", no.observed!!.station.describe())
        assertTrue(no.observed!!.time.isNotEmpty() && !no.none && no.error == null)

        mock { status(500) }
        val failed = obs.measure(oslo, force = true)
        assertEquals("The server answered 500", failed.error)
        assertSame(no.observed, failed.observed)
        assertTrue(!failed.loading)
    }

    @Test fun chmiFailureFallsBackToMetar() {
        val chmiDown = { mock { if (it.path!!.startsWith("/opendata.chmi.cz/")) status(500) else forward(it) } }
        // No station list to be had.
        chmiDown()
        val fresh = Observations(tmp.newFolder(), http(), scope).measure(brno).observed!!
        assertEquals(Observations.METAR to "Brno/Turany airport", fresh.network to fresh.station.name)

        // The station list is held, but the stations' data fails.
        base(standInUrl)
        val obs = Observations(tmp.newFolder(), http(), scope)
        assertEquals(Observations.CHMI, obs.measure(brno).observed!!.network)
        chmiDown()
        val m = obs.measure(praha)
        assertEquals(null, m.error)
        assertEquals(Observations.METAR to "Praha/Kbely airport", m.observed!!.network to m.observed!!.station.name)
    }
}
