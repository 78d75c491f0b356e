package cz.torrezo.weather

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (`mvn -B test -Pstart`), not a test: the stand-in server on this machine, then
 * App and MainActivity under Robolectric; once it settles, what the screen shows goes to
 * target/start/screen.png and screen.txt.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val server = stubs.StandIn.start(Integer.getInteger("standin.port", 0))
        System.setProperty("weather.base", "http://127.0.0.1:${server.port()}")
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                rule.waitForIdle()
                Thread.sleep(3000)
                rule.waitForIdle()
                val out = File("target/start").apply { mkdirs() }
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                File(out, "screen.txt").writeText(rule.onRoot().printToString(maxDepth = Int.MAX_VALUE) + "\n")
            }
        } finally {
            server.stop()
        }
    }
}
