package cz.torrezo.weather

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UiForecastTest : UiHarness() {
    private val status = Regex("^Run \\d\\d:\\d\\d · fetched \\d\\d:\\d\\d")

    private fun settled(p: Place) = Source.entries.all {
        File(RuntimeEnvironment.getApplication().filesDir, "kept/${g.forecasts.key(p, it)}.json").exists()
    } && g.forecasts.state.value.values.none { it.loading }

    private fun statusLine() = texts().firstOrNull { status.containsMatchIn(it) }

    @Test fun freshStartAsksForAPlaceAndSchedulesRefresh() = launch {
        untilShown("Choose a place")
        assertFalse("no top bar on the first places screen", hasIcon("Back"))
        val app = RuntimeEnvironment.getApplication()
        val job = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).getPendingJob(RefreshJob.ID)
        assertNotNull("App schedules the refresh job", job)
        assertTrue(job!!.isPeriodic)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
    }

    @Test fun forecastStatusStationReadoutModelsCursorAndZoom() {
        g.settings.select(PRAHA)
        launch {
            until { statusLine() != null && shows("ČHMÚ: ") && shows("Now") }
            assertTrue(shows("ČHMÚ: Praha, Libuš, ")) // the nearest station, with its distance
            val readout = Regex("^−?\\d+°   \\d+ m/s [NESW]{1,2}   \\d+\\.\\d mm$")
            assertTrue(texts().toString(), texts().any { readout.matches(it) })

            // Another model: stored as the choice, its own status line with its grid.
            click("ICON-D2")
            assertEquals(Source.ICON_D2, settings.source)
            until { statusLine()?.endsWith(" · 2 km") == true }

            // The chosen model hidden: the first visible one (ALADIN, 1 km over Czechia) stands in.
            g.settings.edit { it.copy(hidden = setOf("yr", "icon-d2")) }
            until { statusLine()?.endsWith(" · 1 km") == true }

            // A cursor reads that time instead of now.
            val t = (System.currentTimeMillis() / 1000 / 3600 + 5) * 3600
            rule.runOnUiThread { g.chart.cursor = t }
            val at = DateTimeFormatter.ofPattern("EEE HH:mm", Locale.ENGLISH)
                .withZone(ZoneId.of("Europe/Prague")).format(Instant.ofEpochSecond(t))
            untilShown(at)
            assertFalse(texts().any { it.startsWith("Now") })

            // A zoom is kept in the settings once it has settled for 600 ms.
            rule.mainClock.autoAdvance = false
            rule.runOnUiThread { g.chart.hourDp = 20f }
            step()
            step(450)
            assertEquals(9f, settings.hourDp)
            step(250)
            assertEquals(20f, settings.hourDp)
            rule.mainClock.autoAdvance = true

            // Outside a model's area.
            g.settings.edit { it.copy(hidden = emptySet(), source = Source.ALADIN) }
            g.settings.select(OSLO)
            untilShown("Outside ALADIN's area")
        }
    }

    @Test fun barSwitchesToPreviousOpensPlacesAndRefreshes() {
        g.settings.select(PRAHA)
        g.settings.select(BRNO)
        launch {
            untilShown("fetched")
            click("Praha") // the previous place, beside the name
            assertEquals("praha", settings.place?.id)
            until { shows("Brno") }

            click("Praha") // the name opens the places with their bar
            untilShown("Places")
            rule.onNodeWithContentDescription("Back").performClick()
            until { hasIcon("Refresh") }

            until { settled(PRAHA) } // a refresh still running takes no other
            rule.waitForIdle()
            val key = g.forecasts.key(PRAHA, Source.YR)
            val asked = g.forecasts.state.value[key]!!.asked
            rule.onNodeWithContentDescription("Refresh").performClick()
            until { g.forecasts.state.value[key]!!.asked > asked }
        }
    }

    @Test fun resumeReselectsTheHerePlaceOnlyWhenTheDeviceMoved() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        fun fix(lat: Double, lon: Double) {
            lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
            lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
                latitude = lat; longitude = lon; time = System.currentTimeMillis()
            })
        }
        g.settings.select(PRAHA.copy(id = "here", name = "Here", here = true))
        fix(50.095, 14.426) // within 0.01°: the same place
        launch { scenario ->
            until { statusLine() != null }
            rule.waitForIdle()
            assertEquals("Here", settings.place?.name)
            assertEquals(50.088, settings.place!!.lat, 0.0)

            fix(49.195, 16.608) // moved to Brno
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            until { settings.place!!.lat == 49.195 }
            assertEquals("here", settings.place!!.id)
            assertEquals(16.608, settings.place!!.lon, 0.0)
        }
    }
}
