package cz.torrezo.weather

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the UI tests share: the stand-in server, the app's graph and ways to read the screen. */
abstract class UiHarness {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var server: stubs.StandIn

    val g: Graph get() = (RuntimeEnvironment.getApplication() as App).graph
    val settings: Settings get() = g.settings.settings.value

    @Before fun startStandIn() {
        server = stubs.StandIn.start(0)
        System.setProperty("weather.base", "http://127.0.0.1:${server.port()}")
    }

    @After fun stopStandIn() {
        System.clearProperty("weather.base")
        server.stop()
    }

    fun launch(block: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use(block)

    /** Every text on the screen, one entry per Text. */
    fun texts(): List<String> =
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

    fun shows(text: String) = texts().any { text in it }
    fun hasIcon(description: String) =
        rule.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty()

    /** Waits for [cond], running the main looper (where the app's coroutines resume) and, when
     *  it does not move by itself, the compose clock. */
    fun until(ms: Long = 30_000, cond: () -> Boolean) = rule.waitUntil(ms) {
        shadowOf(Looper.getMainLooper()).idle()
        if (!rule.mainClock.autoAdvance) rule.mainClock.advanceTimeBy(50)
        cond()
    }

    /** With the compose clock held: lets a change recompose, then moves that clock, on which the
     *  app's delays run, by [ms]. */
    fun step(ms: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        rule.mainClock.advanceTimeByFrame()
        looper.idle()
        if (ms > 0) rule.mainClock.advanceTimeBy(ms)
        looper.idle()
    }

    fun untilShown(text: String, ms: Long = 30_000) = until(ms) { shows(text) }

    fun click(text: String) = rule.onNode(hasText(text)).performClick()

    companion object {
        val PRAHA = Place("praha", "Praha", "Prague", 50.088, 14.421, timezoneId = "Europe/Prague")
        val BRNO = Place("brno", "Brno", "Moravia", 49.195, 16.608, timezoneId = "Europe/Prague")
        val OSLO = Place("oslo", "Oslo", "Norway", 59.913, 10.752, timezoneId = "Europe/Oslo")
    }
}
