package cz.torrezo.weather

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.tan

/**
 * The CHMI radar composite: one PNG every 5 minutes, a Mercator image 680 px wide.
 */
object RadarImage {

    // Full extent of the PNG, and the part of it that holds the map.
    const val WIDTH = 680
    const val HEIGHT = 460
    const val MAP_TOP = 82
    const val MAP_WIDTH = 598
    const val MAP_HEIGHT = 378

    const val NORTH_FULL = 52.1670717
    const val SOUTH = 48.047379
    const val WEST = 11.2673442

    private fun mercator(lat: Double) = ln(tan(Math.toRadians(lat) / 2 + PI / 4))
    private fun latitude(y: Double) = Math.toDegrees(2 * atan(exp(y)) - PI / 2)

    // The crop cuts off the top of the image, so the north edge of the map is found
    // through the Mercator projection; east is the edge of the cropped map.
    const val EAST_FULL = 20.7703153
    /**
     * Equals WEST + (EAST_FULL - WEST) * MAP_WIDTH / WIDTH. Longitude is linear in Mercator, so
     * this is the east edge of the 598 px crop.
     */
    val EAST = 19.624368785
    /**
     * The cut-off top is 82 of 460 rows, so the north edge lies that fraction of the Mercator span
     * below NORTH_FULL.
     */
    val NORTH = latitude(
        mercator(NORTH_FULL) - (mercator(NORTH_FULL) - mercator(SOUTH)) * MAP_TOP / HEIGHT
    )

    fun covers(lat: Double, lon: Double) = lat in SOUTH..NORTH && lon in WEST..EAST

    /**
     * Times are in UTC, e.g. epoch 0 formats as 19700101.0000.
     */
    private val NAME = DateTimeFormatter.ofPattern("yyyyMMdd.HHmm", Locale.ROOT).withZone(ZoneOffset.UTC)

    fun url(time: Long) = "https://opendata.chmi.cz/meteorology/weather/radar/composite/maxz/png/" +
        "pacz2gmaps3.z_max3d.${NAME.format(Instant.ofEpochSecond(time))}.0.png"

    // Color the composite uses where there is no data.
    private const val NO_DATA = 0xC4C4C4

    /** Colors of the palette steps, lowest to highest; see [dbz]. */
    val SCALE = intArrayOf(0x380070, 0x3000A8, 0x0000FC, 0x006CC0, 0x00A000, 0x00BC00, 0x34D800,
        0x9CDC00, 0xE0DC00, 0xFCB000, 0xFC8400, 0xFC5800, 0xFC0000, 0xA00000, 0xFCFCFC)

    /** Reflectivity in dBZ of palette step [i]. */
    fun dbz(i: Int) = i * 4 + 4

    // The lowest steps are brightened for a dark map.
    private val SCALE_ON_DARK = SCALE.copyOf().also {
        it[0] = 0x7A4FC4; it[1] = 0x6A5CF0; it[2] = 0x4C6CFF
    }

    fun scale(dark: Boolean) = if (dark) SCALE_ON_DARK else SCALE

    /** Decodes a composite PNG into its map area, recolored with the palette; null if it is not a composite. */
    fun decode(bytes: ByteArray, dark: Boolean): Bitmap? {
        val raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }) ?: return null
        // The size check also keeps the getPixels rectangle within the image.
        if (raw.width != WIDTH || raw.height != HEIGHT) return null

        // Only the map rectangle.
        val pixels = IntArray(MAP_WIDTH * MAP_HEIGHT)
        // Reads rows 82 to 459 and columns 0 to 597, packed with stride MAP_WIDTH.
        raw.getPixels(pixels, 0, MAP_WIDTH, 0, MAP_TOP, MAP_WIDTH, MAP_HEIGHT)
        raw.recycle()

        val scale = scale(dark)
        // An alpha of 0x12 out of 255 gives a faint tint, white on dark and black on light.
        val noData = if (dark) 0x12FFFFFF else 0x12000000
        for (i in pixels.indices) {
            val c = pixels[i]
            if (c ushr 24 == 0) { pixels[i] = 0; continue }
            val rgb = c and 0xFFFFFF
            // A color not in the palette is either no-data, drawn as a faint tint, or shown as nothing.
            pixels[i] = when (val s = SCALE.indexOf(rgb)) {
                in scale.indices -> scale[s] or -0x1000000
                else -> if (rgb == NO_DATA) noData else 0
            }
        }
        return Bitmap.createBitmap(pixels, MAP_WIDTH, MAP_HEIGHT, Bitmap.Config.ARGB_8888)
    }

}
