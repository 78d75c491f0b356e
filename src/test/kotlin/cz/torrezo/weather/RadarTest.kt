/*
 * Exercises Radar against a mocked frame server, and RadarImage.decode on generated PNGs.
 * Robolectric's native graphics mode makes Bitmap encoding and pixel reads real. The radar helper
 * maps each requested frame path back to its slot time in UTC epoch seconds, so a test can pick
 * each frame's answer by time. The tests cover which slots frames keeps, how an unreachable server
 * differs from nothing being published, and how decode crops and recolours the map.
 */
package cz.torrezo.weather

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RadarTest : Served() {
    /**
     * Captures the yyyyMMdd.HHmm slot stamp from a frame path.
     */
    private val slot = Regex("""z_max3d\.(\d{8}\.\d{4})\.0\.png$""")
    private val name = DateTimeFormatter.ofPattern("yyyyMMdd.HHmm")

    /**
     * The default 680×460 is a size decode accepts, unlike the 600×400 used below to check
     * refusal; paint draws on a transparent bitmap before PNG encoding.
     */
    private fun png(w: Int = 680, h: Int = 460, paint: Bitmap.() -> Unit = {}): ByteArray {
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.TRANSPARENT); paint() }
        return ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** A Radar whose server answers each slot's frame with [answer]. */
    private fun radar(answer: (Long) -> MockResponse): Radar {
        // A frame path that does not match slot gets 404; a matching one is parsed as UTC, so
        // answer receives epoch seconds.
        mock { r -> slot.find(r.path!!)?.let { answer(LocalDateTime.parse(it.groupValues[1], name).toEpochSecond(ZoneOffset.UTC)) } ?: status(404) }
        return Radar(http())
    }

    @Test fun framesStartAtTheNewestPublishedAndDropMissingOnes() {
        val frame = png()
        // The two latest slots are not out yet; three older frames are missing, failing or broken.
        val newest = System.currentTimeMillis() / 1000 / 300 * 300 - 600
        val bad = listOf(newest - 900, newest - 1800, newest - 2700)
        val radar = radar {
            when (it) {
                bad[1] -> status(500)
                bad[2] -> MockResponse().setBody("not a png")
                in bad, in newest + 1..Long.MAX_VALUE -> status(404)
                else -> MockResponse().setBody(Buffer().write(frame))
            }
        }
        // Over 60 minutes, the 13 five-minute slots ending at newest are expected, oldest first,
        // less the three bad ones.
        assertEquals((12 downTo 0).map { newest - it * 300 } - bad, await { radar.frames(60, dark = false) }.map { it.time })
        // Over three hours the frames are 20 minutes apart.
        assertEquals((12 downTo 0).map { newest - it * 1200 }, await { radar.frames(240, dark = false) }.map { it.time })
    }

    @Test fun nothingPublishedIsEmptyButFailingProbesThrow() {
        assertEquals(emptyList<RadarFrame>(), await { radar { status(404) }.frames(60, false) })
        // A shut-down server refuses connections, so the probes fail with an IOException instead
        // of reading as nothing published.
        val closed = mock { status(404) }.also { it.shutdown() }
        base(closed.url("/").toString())
        assertThrows(IOException::class.java) { await { Radar(http()).frames(60, false) } }
    }

    @Test fun decodeRecoloursTheMapAndRefusesOtherImages() {
        // Two scale colours, a grey and an arbitrary colour, drawn along the map's first row;
        // OR-ing with -0x1000000 makes each pixel opaque.
        val colours = listOf(RadarImage.SCALE[0], RadarImage.SCALE[5], 0xC4C4C4, 0x123456)
        val bytes = png {
            colours.forEachIndexed { x, c -> setPixel(x, RadarImage.MAP_TOP, c or -0x1000000) }
            setPixel(0, RadarImage.MAP_TOP - 1, RadarImage.SCALE[9] or -0x1000000) // above the map: cut off
        }
        // decode crops to the map, so image row MAP_TOP becomes row 0; pixel 4 is untouched
        // background.
        fun row(dark: Boolean) = RadarImage.decode(bytes, dark)!!.run {
            assertEquals(RadarImage.MAP_WIDTH to RadarImage.MAP_HEIGHT, width to height)
            (0..4).map { getPixel(it, 0) }
        }
        // SCALE[0] maps to a theme-dependent colour and SCALE[5] to the same colour in both
        // themes; the grey becomes a faint black or white by theme, and the arbitrary colour
        // becomes fully transparent.
        assertEquals(listOf(0xFF380070, 0xFF00BC00, 0x12000000, 0, 0).map { it.toInt() }, row(dark = false))
        assertEquals(listOf(0xFF7A4FC4, 0xFF00BC00, 0x12FFFFFF, 0, 0).map { it.toInt() }, row(dark = true))
        assertNull(RadarImage.decode(png(600, 400), false))
        assertNull(RadarImage.decode("not a png".toByteArray(), false))
    }
}
