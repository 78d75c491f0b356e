package cz.torrezo.weather

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.NETWORK_PROVIDER
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The places screen as MainActivity shows it: search, my location, kept places, mistakes. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlacesScreenTest.Geo::class])
class PlacesScreenTest {
    /** The app makes a new Geocoder per lookup, so its answer is set here, for all of them. */
    @Implements(Geocoder::class)
    class Geo {
        /**
         * Shared by every Geo shadow instance and by every test, which is why tearDown resets it
         * to an empty list.
         */
        companion object { var answer: List<Address> = emptyList() }
        /**
         * Ignores the coordinates and returns at most max of the preset addresses; with the
         * default it returns an empty list.
         */
        @Implementation fun getFromLocation(lat: Double, lon: Double, max: Int): List<Address> = answer.take(max)
    }

    /**
     * Empty compose rule, because each test's content comes from the activity it launches with
     * ActivityScenario rather than from the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * Re-read on each access, so every assertion sees the settings as they are at that moment, not
     * as they were when the test began.
     */
    private val s get() = app.graph.settings.settings.value
    /**
     * Set only by serve(); it stays null in tests that use the failing MockWebServer or no server
     * at all.
     */
    private var standIn: stubs.StandIn? = null
    private var failing: MockWebServer? = null

    /**
     * Undoes whatever a test set up, in any combination; the null-safe calls let tests that
     * skipped serve() or the failing server share this teardown.
     */
    @After fun tearDown() {
        standIn?.stop()
        failing?.shutdown()
        System.clearProperty("weather.base")
        Geo.answer = emptyList()
    }

    private fun serve() {
        standIn = stubs.StandIn.start(0)
        System.setProperty("weather.base", "http://127.0.0.1:${standIn!!.port()}")
    }

    /**
     * use closes the scenario once block returns, so the activity is gone before tearDown stops
     * the server.
     */
    private fun launch(block: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use(block)
    /**
     * onNode needs exactly one match, so this assumes a single text field is on screen.
     */
    private fun field() = rule.onNode(hasSetTextAction())
    /**
     * Excluding set-text nodes keeps the search field, whose typed text can equal the place name,
     * from matching as a row.
     */
    private fun row(name: String) = hasText(name) and hasClickAction() and !hasSetTextAction()
    /**
     * A row carrying a Star button, which is how unstarred search results are told apart from
     * kept-place rows in these tests.
     */
    private fun result(name: String) = row(name) and hasAnyDescendant(hasContentDescription("Star"))
    /**
     * Only counts matches and asserts nothing, so it serves both inside assertFalse and as a wait
     * condition.
     */
    private fun shown(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun shown(text: String) = shown(hasText(text))
    /**
     * Waits up to 30 s for a match and fails the test on timeout.
     */
    private fun await(m: SemanticsMatcher) = rule.waitUntil(30_000) { shown(m) }
    private fun tap(m: SemanticsMatcher) = rule.onNode(m).performClick()
    /**
     * Replacing rather than appending drops any earlier query; waiting for the result row covers
     * the debounce and the server round trip.
     */
    private fun search(q: String, name: String) { field().performTextReplacement(q); await(result(name)) }

    @Test fun findPlaceByNameSelectsItAndRecordsTheSearch() {
        serve()
        launch {
            assertTrue(shown("Choose a place"))
            // Brnox matches nothing, so the empty-result message is expected rather than an error
            // message.
            field().performTextInput("Brnox")
            await(hasText("Nothing found by that name."))

            // First pick of Brno: it becomes the selected place and enters the search history with
            // count 1.
            search("Brno", "Brno")
            tap(result("Brno"))
            assertEquals("g900002", s.place?.id)
            assertEquals(listOf("g900002" to 1), s.searched.map { it.place.id to it.count })
            // The place's row on the forecast screen is what opens the places screen again below.
            await(hasContentDescription("Refresh")) // the forecast screen, named after the place
            assertFalse(shown("Choose a place"))
            assertTrue(shown(row("Brno")))

            tap(row("Brno"))
            assertTrue(shown("Places"))
            // A different query that leads to the same place raises that history entry's count to
            // 2 instead of adding a second entry.
            search("Brn", "Brno")
            tap(result("Brno"))
            assertEquals(2, s.searched.single().count)
            assertEquals("g900002", s.place?.id)
            assertFalse(shown("Places")) // back on the forecast

            // With the history no longer empty, Brno is listed under Often searched, while the
            // starred list is still empty.
            tap(row("Brno"))
            assertTrue(shown("Often searched"))
            assertTrue(shown(row("Brno")))
            assertTrue(shown("No starred places yet."))
        }
    }

    @Test fun myLocationAsksForThePermissionAndNamesTheFix() {
        serve()
        // Shadow of the system LocationManager, used later to enable the network provider and
        // plant a last known fix.
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        launch {
            lateinit var activity: MainActivity
            // The activity reference is kept so the nested helper can read and answer the
            // activities it starts.
            it.onActivity { a -> activity = a }

            // The system's permission request, answered as the user would.
            fun answer(granted: Boolean) {
                // Each tap on My location is expected to start the system permission request as an
                // activity for result, asking only for coarse location.
                tap(row("My location"))
                val asked = shadowOf(activity).nextStartedActivityForResult.intent
                val names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")
                assertEquals(listOf(ACCESS_COARSE_LOCATION), names?.toList())
                // Granting in the shadow application before the result arrives makes later
                // permission checks agree with the delivered result.
                if (granted) shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
                // Delivers the result in the permission contract's shape: the requested names
                // paired with one grant code.
                shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().putExtra(
                    "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names).putExtra(
                    "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                    intArrayOf(if (granted) PERMISSION_GRANTED else PERMISSION_DENIED)))
            }
            // Denied: the screen points to name search and no place gets selected.
            answer(granted = false)
            await(hasText("Without the location permission, search for the place by name."))
            assertNull(s.place)

            // Granted, which locates at once, but no fix comes within the ten seconds.
            answer(granted = true)
            // Idles first so the location request is under way; 11 s on the compose clock is then
            // just past the ten-second limit.
            rule.waitForIdle()
            rule.mainClock.advanceTimeBy(11_000)
            await(hasText("Could not get the location. Is location turned on?"))
            assertNull(s.place)

            // A recent fix the geocoder cannot name.
            manager.setProviderEnabled(NETWORK_PROVIDER, true)
            // The fix's time is now, so it counts as recent; its coordinates format as 49.18°N
            // 15.45°E in the region below.
            manager.setLastKnownLocation(NETWORK_PROVIDER, Location(NETWORK_PROVIDER).apply {
                latitude = 49.1842; longitude = 15.4528; time = System.currentTimeMillis()
            })
            tap(row("My location"))
            // Waits on the settings rather than the UI, since the selection is what is under test.
            rule.waitUntil(30_000) { s.place != null }
            val plain = s.place!!
            // With no geocoder answer, the place gets the fixed id here, a generic name, and the
            // rounded coordinates as its region.
            assertEquals(listOf("here", "My location", "49.18°N 15.45°E"), listOf(plain.id, plain.name, plain.region))
            assertTrue(plain.here)
            await(hasContentDescription("Refresh"))

            // The same fix, named by the geocoder.
            Geo.answer = listOf(Address(Locale.US).apply { locality = "Telč"; adminArea = "Vysočina" })
            // Only locality and adminArea are set: the first becomes the name and the second
            // prefixes the region. From the forecast, this tap opens the places screen; the second
            // tap locates again.
            tap(row("My location"))
            assertTrue(shown("Places"))
            tap(row("My location"))
            rule.waitUntil(30_000) { s.place?.name == "Telč" }
            assertEquals("Vysočina · 49.18°N 15.45°E", s.place!!.region)
            assertTrue(s.place!!.here)
            // The named fix replaces the earlier one under the same id, so only one here entry
            // remains.
            assertEquals(listOf("here"), s.places.map { it.id })
            await(row("Telč"))
        }
    }

    @Test fun keptPlacesAreStarredUnstarredRemovedAndSelected() {
        serve()
        val brno = Place("g900002", "Brno", "Jihomoravský kraj, Czechia", 49.1952, 16.608)
        // Selected before launch, so the activity opens on Brno's forecast, whose row leads to the
        // places screen.
        app.graph.settings.select(brno)
        val kept = File(app.filesDir, "kept").apply { mkdirs() }
        // Files under kept named with Plzeň's id g900004; the remove-with-kept action below must
        // delete both.
        val files = listOf("g900004-yr.json", "g900004-measured.json").map { File(kept, it).apply { writeText("{}") } }
        launch {
            tap(row("Brno"))
            assertTrue(shown("Places"))
            assertTrue(shown("No starred places yet."))

            search("Plz", "Plzeň")
            // Starring a search result adds only Plzeň to starred, and the button's description
            // changes to Remove the star.
            rule.onNode(hasContentDescription("Star")).performClick()
            assertEquals(listOf("g900004"), s.starred.map { it.id })
            assertTrue(shown(hasContentDescription("Remove the star")))
            // Clearing the query brings back the lists of kept places, where the starred Plzeň now
            // appears.
            field().performTextReplacement("")
            await(row("Plzeň"))
            assertFalse(shown("No starred places yet."))

            // The sheet's star button unstars it.
            rule.onNode(row("Plzeň")).performTouchInput { longClick() }
            // A long press on the row opens its sheet, where this action unstars the place.
            tap(hasText("Remove the star"))
            assertEquals(emptyList<Place>(), s.starred)
            await(hasText("No starred places yet."))
            assertFalse(shown(row("Plzeň")))

            // Starred again, then removed with what is kept for it.
            search("Plz", "Plzeň")
            rule.onNode(hasContentDescription("Star")).performClick()
            field().performTextReplacement("")
            await(row("Plzeň"))
            rule.onNode(row("Plzeň")).performTouchInput { longClick() }
            tap(hasText("Remove, with what is kept for it"))
            // Only Brno remains in places, and both of Plzeň's kept files are gone.
            assertEquals(listOf("g900002"), s.places.map { it.id })
            assertEquals(listOf(false, false), files.map { it.exists() })
            await(hasText("No starred places yet."))
            assertFalse(shown(row("Plzeň")))

            // Tapping a kept place selects it.
            search("Sn", "Sněžka")
            rule.onNode(hasContentDescription("Star")).performClick()
            field().performTextReplacement("")
            await(row("Sněžka"))
            // Tapping a starred row selects it and returns to the forecast, whose place row now
            // reads Sněžka.
            tap(row("Sněžka"))
            assertEquals("g900015", s.place?.id)
            assertFalse(shown("Places"))
            assertTrue(shown(row("Sněžka")))
        }
    }

    @Test fun shortQueriesNeverSearchAndAFailingServerIsNotNothingFound() {
        // Answers 500 to every request, so any request that reaches it counts as a search attempt.
        failing = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(500)
            }
            start()
        }
        System.setProperty("weather.base", failing!!.url("/").toString())
        launch {
            // "B " is two characters but only one letter, while "Br" below has two letters; only
            // the latter reaches the server.
            field().performTextInput("B ")
            rule.mainClock.advanceTimeBy(2_000) // well past the debounce
            // takeRequest waits up to a second and returns null when no request came.
            assertNull(failing!!.takeRequest(1, TimeUnit.SECONDS))
            assertTrue(shown(row("My location")))
            assertTrue(shown("No starred places yet."))
            assertFalse(shown("Nothing found by that name."))

            field().performTextReplacement("Br")
            // The 500 is reported as a failed search, not as an empty result, and the My location
            // row is hidden while it shows.
            await(hasText("Search failed: no connection?"))
            // One request only: the failure is shown without a retry reaching the server.
            assertEquals(1, failing!!.requestCount)
            assertFalse(shown("Nothing found by that name."))
            assertFalse(shown(row("My location")))
        }
    }

    @Test fun showAllListsEachFavoriteOnce() {
        // Brno is both the selected place and a starred one, the case in which it could otherwise
        // appear in two sections.
        val brno = Place("g900002", "Brno", "Jihomoravský kraj, Czechia", 49.1952, 16.608, starred = true)
        app.graph.settings.select(brno)
        ActivityScenario.launch(ComponentActivity::class.java).use {
            it.onActivity { a ->
                a.setContent {
                    // The list builder is rendered alone in a bare ComponentActivity, expanded and
                    // with an empty query, so only its own rows are counted.
                    LazyColumn(content = placesListBuilder(listOf(brno), mutableStateOf(false),
                        mutableStateOf(null), LightColors, app.graph, {}, mutableStateOf(s), {},
                        expanded = mutableStateOf(true), query = mutableStateOf("")))
                }
            }
            assertEquals(1, rule.onAllNodes(row("Brno")).fetchSemanticsNodes().size)
        }
    }
}
