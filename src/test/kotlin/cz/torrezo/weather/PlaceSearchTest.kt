/*
 * Checks that a geocode lookup through the app's shared HTTP client parses into the expected Place
 * for Brno. It then checks that a 503 from the mocked server surfaces as an HttpError, whose
 * description names the status code.
 */
package cz.torrezo.weather

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaceSearchTest : Served() {
    @Test fun searchFindsThePlaceAndAFailingServerIsDescribed() {
        val http = (RuntimeEnvironment.getApplication() as App).graph.http
        val found = await { parseGeocode(http.text(geocodeUrl("Brno", "en"))) }
        assertEquals(listOf(Place("g900002", "Brno", "Jihomoravský kraj, Czechia", 49.1952, 16.608, 237.0, "Europe/Prague")), found)
        mock { status(503, "busy") }
        val e = assertThrows(HttpError::class.java) { await { http.text(geocodeUrl("Brno", "en")) } }
        assertEquals("The server answered 503", describe(e))
    }
}
