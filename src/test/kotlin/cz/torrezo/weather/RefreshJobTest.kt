/*
 * Checks the periodic background refresh. App start schedules a persisted, battery-aware job whose
 * network constraint follows the Background setting. A system start of RefreshJob writes kept
 * files and finishes without asking to be rescheduled. Graph.refreshStarred picks places by the
 * age of their kept files. File ages are faked with setLastModified, in hours before now, and
 * star() hides every source except yr.
 */
package cz.torrezo.weather

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.pm.PackageManager
import android.os.Looper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RefreshJobTest : Served() {
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val kept get() = File(app.filesDir, "kept")
    private val hour = 3_600_000L

    /**
     * Starred places 0.01° apart in longitude, with ids p0, p1 and so on.
     */
    private fun place(i: Int) = Place("p$i", "P$i", "", 51.5, -0.12 + i * 0.01, starred = true)

    /** Stars [places], with yr as the only source to keep it quick. */
    private fun star(places: List<Place>) = app.graph.settings.update(
        Settings(places = places, hidden = (Source.entries - Source.YR).map { it.id }.toSet()))

    /**
     * Without an age it only names the file; with one it creates the file with {} and backdates it
     * by that many hours.
     */
    private fun file(name: String, ageHours: Long? = null) = File(kept, name).apply {
        if (ageHours != null) { parentFile!!.mkdirs(); writeText("{}"); setLastModified(System.currentTimeMillis() - ageHours * hour) }
    }

    @Test fun appStartSchedulesTheJobAndTheSettingChangesIt() {
        val scheduler = app.getSystemService(JobScheduler::class.java)!!
        val job = scheduler.getPendingJob(RefreshJob.ID)!!
        assertTrue(job.isPeriodic && job.isPersisted && job.isRequireBatteryNotLow)
        // A persisted job is refused on a device unless the app holds this (Robolectric doesn't check).
        val asked = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        assertTrue(Manifest.permission.RECEIVE_BOOT_COMPLETED in asked!!)
        // As scheduled at app start: any network, every 12 hours.
        assertEquals(JobInfo.NETWORK_TYPE_ANY to 12 * hour, job.networkType to job.intervalMillis)
        RefreshJob.schedule(app, Background.WIFI)
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, scheduler.getPendingJob(RefreshJob.ID)!!.networkType)
        // OFF cancels the job instead of leaving one pending.
        RefreshJob.schedule(app, Background.OFF)
        assertNull(scheduler.getPendingJob(RefreshJob.ID))
    }

    @Test fun theSystemStartingTheJobRefreshesStarredPlacesAndFinishes() {
        star(listOf(place(0)))
        val job = Robolectric.buildService(RefreshJob::class.java).create().get()
        // Built with just the job id; every other argument is empty.
        val params = JobParameters(null, null, RefreshJob.ID, null, null, null, 0, false, false, false, null, null, null)
        // true means the work goes on asynchronously, so the test has to poll for the job to
        // finish.
        assertTrue(job.onStartJob(params))
        val done = shadowOf(job)
        val until = System.currentTimeMillis() + 60_000
        // Idles the main looper repeatedly, for up to a minute of real time, in case completion is
        // posted there.
        while (!done.isJobFinished && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(done.isJobFinished)
        assertFalse(done.isRescheduleNeeded)
        // More than 100 bytes tells fetched content apart from a {} placeholder.
        assertTrue(file("p0-yr.json").length() > 100 && file("p0-measured.json").length() > 100)
    }

    @Test fun refreshStarredTakesTheEightOldestStaleAndMeasuresOnlyOldReadings() {
        val places = (0..9).map(::place)
        star(places)
        file("p0-yr.json", 1) // fresh: skipped
        (1..8).forEach { file("p$it-yr.json", 6L + it) } // stale, p1 the youngest
        // p9 has nothing kept: the oldest.
        file("p7-measured.json", 21) // older than 20 h: measured again
        file("p8-measured.json", 19) // still recent
        val now = System.currentTimeMillis()
        // p0 is fresh and p1 to p9 are stale; with a cap of eight the oldest are taken: p9 with
        // nothing kept, then p8 at 14 h down to p2 at 8 h, leaving p1 at 7 h.
        assertEquals(Graph.REFRESH_PLACES, await { app.graph.refreshStarred(now) })
        // A file counts as written when modified at or after now, so backdated files the run left
        // alone do not count.
        fun written(suffix: String) = places.map { it.id }.filter { file("$it-$suffix.json").lastModified() >= now }
        assertEquals((2..9).map { "p$it" }, written("yr"))
        // Measured readings are redone for the chosen places except p8, whose 19-hour-old file is
        // under 20 hours; p7's 21-hour file is redone.
        assertEquals((2..9).map { "p$it" } - "p8", written("measured"))
    }
}
