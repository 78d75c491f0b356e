package cz.torrezo.weather

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UiScreensTest : UiHarness() {
    private fun icon(description: String) = rule.onNodeWithContentDescription(description).performClick()

    @Test fun radarPlaysPausesAndIsOfferedOnlyOverItsMap() {
        g.settings.select(PRAHA)
        launch {
            until { hasIcon("Radar") }
            rule.mainClock.autoAdvance = false // the animation never lets the screen idle
            icon("Radar")
            until { shows("dBZ") }
            val clock = Regex("^\\d\\d:\\d\\d$")
            fun frameTime() = texts().single { clock.matches(it) }
            icon("Pause")
            step()
            assertTrue(hasIcon("Play"))
            val paused = frameTime()
            step(1600)
            assertEquals("paused stays on its frame", paused, frameTime())
            icon("Play")
            step()
            step(600)
            assertNotEquals("playing moves to the next frame", paused, frameTime())

            icon("Back")
            until { hasIcon("Refresh") }
            rule.mainClock.autoAdvance = true
            g.settings.select(OSLO)
            untilShown("Oslo")
            assertFalse("no radar outside its map", hasIcon("Radar"))
        }
    }

    @Test fun settingsAreStoredAndApplied() {
        g.settings.select(PRAHA)
        val scheduler = RuntimeEnvironment.getApplication()
            .getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        launch { scenario ->
            until { hasIcon("Settings") }
            icon("Settings")
            untilShown("Background refresh")
            fun choose(text: String) {
                rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))
                click(text)
            }
            fun background(): Int {
                rule.waitForIdle()
                var pixel = 0
                scenario.onActivity {
                    val view = it.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    pixel = bitmap.getPixel(view.width - 4, view.height / 2)
                }
                return pixel
            }

            assertEquals(LightColors.bg.toArgb(), background())
            choose("Dark")
            assertEquals(Theme.DARK, settings.theme)
            assertEquals("the dark palette is applied", DarkColors.bg.toArgb(), background())

            choose("Wi-Fi only")
            assertEquals(Background.WIFI, settings.background)
            assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, scheduler.getPendingJob(RefreshJob.ID)?.networkType)
            choose("Off")
            assertEquals(Background.OFF, settings.background)
            assertNull(scheduler.getPendingJob(RefreshJob.ID))

            choose("ICON-D2")
            assertEquals(setOf("icon-d2"), settings.hidden)
            choose("Compare models")
            assertFalse(settings.compare)
            choose("6 hours")
            assertEquals(360, settings.radarMinutes)

            icon("Back")
            until { hasIcon("Refresh") }
            assertTrue(shows("ALADIN"))
            assertFalse("a hidden model leaves the model row", shows("ICON-D2"))
        }
    }
}
