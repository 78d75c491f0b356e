/*
 * Paints a full meteogram onto one DrawScope as horizontal panels stacked from top to bottom: day
 * header, weather symbols, temperature, precipitation, clouds, wind, pressure and an hour axis.
 * Time maps to x through the epoch second at the left edge and a pixel width per hour. Each panel
 * is split at the current time by clipping, so the forecast is drawn one way before now and
 * another way after it. Observed series from p.obs are drawn over the past where the matching
 * p.obs* flag is set. Only draw() is called from outside; the order of its steps decides what
 * paints over what.
 */
package cz.torrezo.weather

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import java.time.Instant
import java.time.ZoneId
import java.util.Locale

import kotlin.math.abs
import kotlin.math.floor

internal class Painter(
    val d: DrawScope,
    val p: Prepared,
    val compare: Boolean,
    val place: Place,
    val zone: ZoneId,
    val c: AppColors,
    val measurer: TextMeasurer,
    val left: Double,
    val hourPx: Float,
    val now: Long,
    val cursor: Long?) {

    /**
     * Layout values below are computed once, at construction, from the DrawScope size and density,
     * so a Painter is only valid for the scope it was built with.
     */
    val f = p.f
    val obs = p.obs
    val dp = d.density
    val w = d.size.width
    val label = appText(10.sp, color = c.muted, tabular = true)
    val labelStrong = appText(10.sp, FontWeight.Medium, c.textPreview, tabular = true)
    val strong = appText(11.sp, FontWeight.Medium, c.text, tabular = true)
    /**
     * Any height beyond METEOGRAM_HEIGHT dp is shared out: half to temperature, a fifth each to
     * precipitation and wind, a tenth to pressure, and none to clouds. For example, 100 spare
     * pixels give 50, 20, 20 and 10.
     */
    val extra = (d.size.height - METEOGRAM_HEIGHT * dp).coerceAtLeast(0f)
    val hTemp = TEMP * dp + extra * 0.5f
    val hPrecip = PRECIP * dp + extra * 0.2f
    val hCloud = CLOUD * dp
    val hWind = WIND * dp + extra * 0.2f
    val hPressure = PRESSURE * dp + extra * 0.1f
    /**
     * Panels are stacked in this order. GAP separates only precipitation, clouds, wind and
     * pressure; symbols, temperature and precipitation touch.
     */
    val yHeader = 0f
    val ySymbols = yHeader + HEADER * dp
    val yTemp = ySymbols + SYMBOLS * dp
    val yPrecip = yTemp + hTemp
    val yCloud = yPrecip + hPrecip + GAP * dp
    val yWind = yCloud + hCloud + GAP * dp
    val yPressure = yWind + hWind + GAP * dp
    val yAxis = yPressure + hPressure
    val bottom = yAxis
    /**
     * Strip reserved at the top of the wind panel for direction arrows, which the speed scale
     * stays below.
     */
    val arrows = 18*dp

    fun yTemperature(v: Float) = yOf(p.temp, v, yTemp, hTemp)
    /**
     * Zero speed sits on the wind axis and p.windMax sits arrows + 4 dp below the panel top.
     * Faster winds are clamped to the top, so with windMax 10, a speed of 5 lands halfway and 15
     * lands at the top.
     */
    fun yWindSpeed(v: Float) = yAxisWind - (v / p.windMax).coerceIn(0f, 1f) * (hWind - arrows - 4 * dp)
    /**
     * A getter, so it reads yWind and hWind at each call rather than at construction.
     */
    val yAxisWind get() = yWind + hWind
    /**
     * Pressure uses a 7 dp inset, where temperature uses the default of 8.
     */
    fun yPressureOf(v: Float) = yOf(p.pressure, v, yPressure, hPressure, 7f)

    /**
     * left is the epoch second at x = 0. For example, with hourPx 40, t = left + 5400 maps to 1.5
     * h × 40 = 60 px.
     */
    fun x(t: Long) = ((t - left) / 3600.0 * hourPx).toFloat()

    /**
     * True when the pixel span of [a, b] touches 0..w, even partly.
     */
    fun visible(a: Long, b: Long) = x(b) >= 0f && x(a) <= w

    /**
     * Clamped, so the past and future clips stay inside the canvas. If now lies right of the view,
     * xNow is w and nothing counts as future.
     */
    val xNow = x(now).coerceIn(0f, w)
    val thin = 0.8f * dp
    val dash = PathEffect.dashPathEffect(floatArrayOf(3f * dp, 3f * dp))
    /**
     * The longer dash marks forecast lines drawn over time that has already passed.
     */
    val was = PathEffect.dashPathEffect(floatArrayOf(6f * dp, 3f * dp))
    val zeroLine = c.muted.copy(alpha = 0.75f)

    /**
     * Later steps paint over earlier ones. The bands go first as background, the header comes
     * after the panels, and the now marker and the cursor go last, so they stay on top.
     */
    fun draw() {
        bands()
        grid()
        symbols()
        temperature()
        precipitation()
        clouds()
        wind()
        pressure()
        ends()
        header()
        marker(now, c.accent, 1.5f)
        cursor?.let { marker(it, c.text, 1f); cursorDots(it) }
    }

    /**
     * Puts a dot on the temperature, wind and pressure curves at the cursor time. Cursors outside
     * the canvas are ignored.
     */
    private fun cursorDots(t: Long) {
        val px = x(t)
        if (px < 0f || px > w) return
        // observed value where available, the forecast otherwise
        fun value(field: Int, observed: Boolean): Float {
            // Observed data is only tried for times up to now, and only when the series' observed
            // flag is set. A NaN result falls back to the forecast, and a NaN from both skips that
            // dot.
            var value = if (observed && t <= now) obs!!.at(obs.values[field], t, SILENCE) else Float.NaN
            if (value.isNaN()) value = f.at(f.values[field], t)
            return value
        }
        val temp = value(Series.TEMPERATURE, p.obsTemp)
        // The colour follows the same zero-degree split as the temperature curve.
        if (!temp.isNaN()) dot(px, yTemperature(temp), if (temp >= 0) c.warm else c.cold)
        val wind = value(Series.WIND_SPEED, p.obsWind)
        if (!wind.isNaN()) dot(px, yWindSpeed(wind), c.textPreview)
        val pressure = value(Series.PRESSURE, p.obsPressure)
        if (!pressure.isNaN()) dot(px, yPressureOf(pressure), c.muted)
    }

    private fun dot(px: Float, py: Float, color: Color) {
        // A 5 dp background disc under the 3.5 dp dot keeps it readable over lines.
        d.drawCircle(c.bg, 5f * dp, Offset(px, py))
        d.drawCircle(color, 3.5f * dp, Offset(px, py))
    }

    /**
     * Runs block clipped to the part left of now. It is skipped when now is at or before the left
     * edge.
     */
    private inline fun past(block: () -> Unit) {
        if (xNow > 0f) {
            d.clipRect(0f, 0f, xNow, d.size.height) { block() }
        }
    }

    private inline fun future(block: () -> Unit) {
        if (xNow < w) {
            d.clipRect(xNow, 0f, w, d.size.height) { block() }
        }
    }

    /**
     * Draws block into an offscreen layer over the rows top..bottom, then blends it in at alpha.
     * Overlapping shapes inside are therefore faded as one image rather than each on its own.
     * saveLayer and restore must stay paired.
     */
    private inline fun faded(alpha: Float, top: Float, bottom: Float, block: () -> Unit) {
        val paint = Paint().also { it.alpha = alpha }
        d.drawIntoCanvas { canvas ->
            canvas.saveLayer(Rect(0f, top, w, bottom), paint)
            block()
            canvas.restore()
        }
    }

    /**
     * The day band covers p.t0..p.t1, and nights are drawn over it. When the night colour is
     * transparent, the background colour is used instead, so nights still blank out the day band.
     * Both start below the header.
     */
    private fun bands() {
        val top = ySymbols
        val height = bottom - top
        if (c.dayBand.alpha > 0) {
            d.drawRect(c.dayBand, Offset(x(p.t0), top), Size(x(p.t1) - x(p.t0), height))
        }
        val night = if (c.nightBand.alpha > 0) c.nightBand else c.bg
        for ((a, b) in p.nights) {
            if (!visible(a, b)) continue
            d.drawRect(night, Offset(x(a), top), Size(x(b) - x(a), height))
        }
    }

    private fun grid() {
        // Picks the smallest step whose spacing is at least 26 dp. For example, hourPx = 10 dp
        // gives 3 hours. If even 24 hours is narrower, first() finds no match and throws.
        val tickHours = listOf(1, 2, 3, 6, 12, 24).first { it * hourPx >= 26 * dp }
        // Walks every whole UTC hour from the left edge, floored, to the right edge.
        val first = floor(left / 3600.0).toLong() * 3600L
        val lastT = left + w / hourPx * 3600.0
        var t = first
        while (t <= lastT) {
            val dt = Instant.ofEpochSecond(t).atZone(zone)
            // Only instants that are a whole local hour inside p.t0..p.t1 get a line, so the zone
            // offset decides which UTC hours qualify.
            if (dt.minute == 0 && t in p.t0..p.t1) {
                val hour = dt.hour
                val px = x(t)
                // Local midnight gets a strong line running up through the header. Other multiples
                // of the step get a thin line starting below the header.
                if (hour == 0) d.drawLine(c.gridStrong, Offset(px, yHeader), Offset(px, bottom), strokeWidth = 1f * dp)
                else if (hour % tickHours == 0) d.drawLine(c.grid, Offset(px, ySymbols), Offset(px, bottom), strokeWidth = thin)
                // With a 24-hour step no hour numbers are drawn. Otherwise a two-digit local hour
                // is centred under the axis.
                if (hour % tickHours == 0 && tickHours < 24) {
                    val text = String.format(Locale.ROOT, "%02d", hour)
                    val layout = measurer.measure(text, label)
                    d.drawText(layout, topLeft = Offset(px - layout.size.width / 2f, yAxis + 5 * dp))
                }
            }
            t += 3600L
        }
    }

    /**
     * Each visible day gets a label between its clipped start and end, with 6 dp padding. The
     * start is clamped to 0, so a day that began off screen still shows a label.
     */
    private fun header() {
        for (day in p.days) {
            if (!visible(day.start, day.end)) continue
            val start = x(maxOf(day.start, p.t0)).coerceAtLeast(0f) + 6f * dp
            val end = x(minOf(day.end, p.t1)) - 6f * dp
            var layout = measurer.measure(day.label, strong)
            // The full label is tried first, then the short one. If the short one is still more
            // than 4 dp too wide, the day gets no label.
            if (layout.size.width.toFloat() > end - start) layout = measurer.measure(day.short, strong)
            if (layout.size.width.toFloat() > end - start + 4 * dp) continue
            // A label slightly too wide is shifted left so its right edge meets end.
            val x = minOf(start, end - layout.size.width.toFloat())
            d.drawText(layout, topLeft = Offset(x, yHeader + (HEADER * dp - layout.size.height.toFloat()) / 2f))
            // The summary follows the label after an 8 dp gap, and only when it fits before end.
            if (day.summary.isNotEmpty()) {
                val summary = measurer.measure(day.summary, label.copy(fontSize = 11.sp))
                val dx = x + layout.size.width.toFloat() + 8 * dp
                if (dx + summary.size.width.toFloat() <= end)
                    d.drawText(summary, topLeft = Offset(dx, yHeader + (HEADER * dp - summary.size.height.toFloat()) / 2f))
            }
        }
    }

    /**
     * Observed symbols are grouped the same way as symbolRow. Here a bucket is drawn only when its
     * midpoint is before now, and then at full opacity.
     */
    private fun symbols() {
        val obsSymbols = p.obsSymbols
        if (obsSymbols.isNotEmpty()) {
            val size = 22 * dp
            val step = listOf(1, 2, 3, 6, 12, 24).first { it * hourPx >= size * 1.3f }
            val y = ySymbols + SYMBOLS * dp / 2f
            var index = 0
            while (index < obsSymbols.size) {
                val period = obsSymbols[index]
                val stride = step * 3600L
                val zoned = Instant.ofEpochSecond(period.start).atZone(zone)
                // Aligns the period start down to a multiple of step local hours. For example,
                // with step 3, a start at 14:20 gives a bucket at 12:00 that takes periods
                // starting before 15:00.
                val bucket = period.start - ((zoned.hour % step) * 3600L + zoned.minute * 60L)
                var bucketEnd = period.end
                var chosen: Symbol? = null
                var j = index
                while (j < obsSymbols.size && obsSymbols[j].start < bucket + stride) {
                    // The highest weight() wins, and on a tie the earlier symbol stays.
                    obsSymbols[j].symbol?.let { if (chosen == null || it.weight() > chosen!!.weight()) chosen = it }
                    bucketEnd = obsSymbols[j].end
                    j++
                }
                val from = maxOf(period.start, bucket)
                val x = x((from + bucketEnd) / 2)
                if (chosen != null && x > -size && x < w + size && (bucketEnd - from) * hourPx / 3600f >= size * 0.9f) {
                    val mid = (from + bucketEnd) / 2
                    val fade = if (mid < now) 1f else 0f
                    if (fade >= 1f) d.drawSymbol(chosen!!, !isDay(mid, place.lat, place.lon), Offset(x, y), size, c)
                    else if (fade > 0f)
                        faded(fade, ySymbols, yTemp) {
                            d.drawSymbol(chosen!!, !isDay(mid, place.lat, place.lon), Offset(x, y), size, c)
                        }
                }
                // j is always past index, because the first period starts inside its own bucket.
                // max() keeps the loop advancing regardless.
                index = maxOf(j, index + 1)
            }
        }
        // Forecast symbols are full after now and half faded before the first observation. In time
        // covered by observations, the alpha is 0 and symbolRow skips them. With no observations,
        // every past forecast symbol is half faded.
        val past = obsSymbols.firstOrNull()?.start ?: Long.MAX_VALUE
        symbolRow(f.periods) { mid ->
            when {
                mid >= now -> 1f
                mid < past -> 0.5f
                else -> 0f
            }
        }
    }

    // One symbol per group of step hours, the heaviest symbol of the group wins.
    private fun symbolRow(periods: List<Period>, alpha: (Long) -> Float) {
        val size = 22 * dp
        // The smallest step whose bucket is at least 1.3 symbol widths, 28.6 dp for a 22 dp
        // symbol.
        val step = listOf(1, 2, 3, 6, 12, 24).first { it * hourPx >= size * 1.3f }
        val y = ySymbols + SYMBOLS * dp / 2f
        var index = 0
        while (index < periods.size) {
            val period = periods[index]
            val stride = step * 3600L
            val zoned = Instant.ofEpochSecond(period.start).atZone(zone)
            val bucket = period.start - ((zoned.hour % step) * 3600L + zoned.minute * 60L)
            var bucketEnd = period.end
            var chosen: Symbol? = null
            var j = index
            while (j < periods.size && periods[j].start < bucket + stride) {
                periods[j].symbol?.let { if (chosen == null || it.weight() > chosen!!.weight()) chosen = it }
                bucketEnd = periods[j].end
                j++
            }
            val from = maxOf(period.start, bucket)
            val x = x((from + bucketEnd) / 2)
            // Symbols whose centre is more than one symbol size off either side are skipped, and
            // so are buckets narrower than 0.9 of a symbol, such as a truncated first or last
            // group.
            if (chosen != null && x > -size && x < w + size && (bucketEnd - from) * hourPx / 3600f >= size * 0.9f) {
                val mid = (from + bucketEnd) / 2
                val fade = alpha(mid)
                // alpha 1 draws directly, alpha between 0 and 1 goes through a faded layer, and
                // alpha 0 draws nothing. Whether the symbol is a night symbol depends on isDay at
                // the bucket midpoint for this place.
                if (fade >= 1f) d.drawSymbol(chosen!!, !isDay(mid, place.lat, place.lon), Offset(x, y), size, c)
                else if (fade > 0f)
                    faded(fade, ySymbols, yTemp) { d.drawSymbol(chosen!!, !isDay(mid, place.lat, place.lon), Offset(x, y), size, c) }
            }
            index = maxOf(j, index + 1)
        }
    }

    /**
     * A scale fraction of 1 lands inset below the top and 0 lands inset above the bottom. Values
     * outside the scale are not clamped here.
     */
    private fun yOf(scale: Scale, v: Float, top: Float, height: Float, inset: Float = 8f) =
        top + inset*dp + (1 - scale.fraction(v)) * (height - 2 * inset*dp)

    /**
     * Sample indices covering the view, plus one sample before the left edge, so lines enter from
     * off screen. binarySearch returns -(insertion)-1 when missing. For example, times 0, 3600,
     * 7200, 10800 with left 4000 and right edge 9000 give 1..3. The times must be sorted.
     */
    private fun window(s: Series): IntRange {
        if (s.time.isEmpty()) return IntRange.EMPTY
        val first = (s.time.binarySearch(left.toLong()).let { if (it < 0) -it - 1 else it } - 1)
            .coerceAtLeast(0)
        val lastT = (left + w / hourPx * 3600.0).toLong()
        val last = s.time.binarySearch(lastT).let { if (it < 0) -it - 1 else it }.coerceAtMost(s.time.size - 1)
        return first..last
    }

    /**
     * Builds a polyline over the window. It breaks at NaN values and at steps longer than maxGap.
     * When area is given, each unbroken run also becomes a closed shape dropped to the bottom y,
     * ready for filling.
     */
    private fun line(s: Series, values: FloatArray, y: (Float) -> Float, maxGap: Long = Series.GAP,
             bottom: Float = Float.NaN, area: Path? = null): Path {
        val path = Path()
        var open = false
        var lastX = 0f
        fun close() { if (open && area != null) { area.lineTo(lastX, bottom); area.close() }; open = false }
        for (i in window(s)) {
            val v = values[i]
            if (v.isNaN()) { close(); continue }
            // open means the previous index was drawn, so i - 1 is valid here.
            if (open && s.time[i] - s.time[i - 1] > maxGap) close()
            val px = x(s.time[i])
            val py = y(v)
            if (open) {
                path.lineTo(px, py); area?.lineTo(px, py)
            } else {
                // A new run starts the fill at the baseline under its first point. close() later
                // drops it back down at lastX.
                path.moveTo(px, py); area?.moveTo(px, bottom); area?.lineTo(px, py)
            }
            open = true
            lastX = px
        }
        close()
        return path
    }

    private fun temperature() {
        val scale = p.temp
        val y = ::yTemperature
        // Pixels per degree. It decides whether single-degree lines and labels are dense enough to
        // draw.
        val unit = abs(y(1f) - y(0f))
        // The zero line is drawn at 0 °C, strong lines every 5 degrees, and dashed single-degree
        // lines only when a degree spans at least 5 dp.
        for (v in scale.lo.toInt()..scale.hi.toInt()) {
            val py = y(v.toFloat())
            when {
                v == 0 -> d.drawLine(zeroLine, Offset(0f, py), Offset(w, py), strokeWidth = 1.2f * dp)
                v % 5 == 0 -> d.drawLine(c.gridStrong, Offset(0f, py), Offset(w, py), strokeWidth = 1f * dp)
                unit >= 5 * dp -> d.drawLine(c.grid, Offset(0f, py), Offset(w, py), strokeWidth = thin, pathEffect = dash)
            }
        }
        if (compare) for (other in p.others) {
            d.drawPath(line(other, other.temperature, y), c.muted.copy(alpha = 0.6f),
                style = Stroke(1.1f * dp, join = StrokeJoin.Round))
        }
        // The warm/cold split is clamped into the panel. If every value is above zero it sits at
        // the panel bottom, so the whole curve is warm.
        val base = y(0f).coerceIn(yTemp, yTemp + hTemp)
        val solid = Stroke(2.2f * dp, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // warm above the zero degree line, cold below it
        fun curve(s: Series, stroke: Stroke, fill: Boolean, maxGap: Long, from: Float, to: Float) {
            if (to <= from) return
            val area = if (fill) Path() else null
            val path = line(s, s.temperature, y, maxGap, base, area)
            d.clipRect(from, yTemp, to, base) {
                if (area != null) drawPath(area, c.warm.copy(alpha = 0.1f))
                drawPath(path, c.warm, style = stroke)
            }
            d.clipRect(from, base, to, yTemp + hTemp) {
                if (area != null) drawPath(area, c.cold.copy(alpha = 0.1f))
                drawPath(path, c.cold, style = stroke)
            }
        }
        // The forecast is solid and filled after now, and dashed without fill before now.
        // Observations are solid across the full width and break only at gaps longer than SILENCE.
        curve(f, solid, true, Series.GAP, xNow, w)
        curve(f, Stroke(1.5f * dp, join = StrokeJoin.Round, pathEffect = was), false, Series.GAP, 0f, xNow)
        if (p.obsTemp) curve(obs!!, solid, true, SILENCE, 0f, w)
        if (compare) names()
        for (v in scale.lo.toInt()..scale.hi.toInt()) {
            if (v % 5 == 0) {
                // Multiples of 5 are labelled strong when 5 degrees span at least 13 dp, and
                // multiples of 10 always. Other degrees are labelled only when one degree spans at
                // least 12 dp.
                if (5 * unit >= 13 * dp || v % 10 == 0)
                    pinned(degrees(v.toFloat()), y(v.toFloat()), leftSide = true, style = labelStrong)
            } else if (unit >= 12 * dp) pinned(degrees(v.toFloat()), y(v.toFloat()), leftSide = true)
        }
    }

    /**
     * Source labels go above a point with positive deviation and below otherwise. Labels leaving
     * the panel vertically or overlapping an earlier label are dropped. A box off screen
     * horizontally is still recorded, so it can block later ones.
     */
    private fun names() {
        val emphasized = appText(9.sp, FontWeight.Medium, c.textPreview)
        val placed = mutableListOf<Rect>()
        for (deviation in p.deviations) {
            val layout = measurer.measure(deviation.source.label, emphasized)
            val x = x(deviation.time)
            val py = yTemperature(deviation.value)
            val top = if (deviation.by > 0) py - layout.size.height - 3 * dp else py + 3 * dp
            val box = Rect(x - layout.size.width / 2f - 3 * dp, top,
                x + layout.size.width / 2f + 3 * dp, top + layout.size.height)
            if (box.top < yTemp || box.bottom > yTemp + hTemp) continue
            if (placed.any { it.overlaps(box) }) continue
            placed += box
            if (box.right < 0 || box.left > w) continue
            d.drawRect(c.bg.copy(alpha = 0.72f), box.topLeft, box.size)
            d.drawText(layout, topLeft = Offset(box.left + 3 * dp, top))
        }
    }

    /**
     * Heights come from the rate per hour, precip / hours. Bars are separated by 1 dp once an hour
     * spans 5 dp.
     */
    private fun bars(periods: List<Period>, base: Float, height: (Float) -> Float, strength: Float) {
        val gap = if (hourPx >= 5 * dp) 1f * dp else 0f
        for (period in periods) {
            if (period.precip.isNaN() || !visible(period.start, period.end)) continue
            val from = x(period.start) + gap / 2f
            val width = (x(period.end) - x(period.start) - gap).coerceAtLeast(1f)
            val color = c.precip(period.kind)
            // A lighter bar at 30% of strength shows the upper value behind the main bar when it
            // is higher.
            if (!period.precipMax.isNaN() && period.precipMax > period.precip) {
                val h = height(period.precipMax / period.hours)
                d.drawRect(color.copy(alpha = strength * 0.30f), Offset(from, base - h), Size(width, h))
            }
            if (period.precip > 0) {
                // Any non-zero amount gets at least 1.5 dp, so light rain stays visible.
                val h = maxOf(height(period.precip / period.hours), 1.5f * dp)
                d.drawRect(color.copy(alpha = color.alpha * strength), Offset(from, base - h), Size(width, h))
            }
        }
    }

    private fun precipitation() {
        val base = yPrecip + hPrecip
        // Rate to height above the baseline: rateMax fills the panel minus 6 dp, and higher rates
        // are clamped.
        val y = { v: Float -> (v / p.rateMax).coerceIn(0f, 1f) * (hPrecip - 6 * dp) }
        // step outline of the rates handed to emit(start, end, rate)
        fun outline(color: Color, values: ((Long, Long, Float) -> Unit) -> Unit) {
            val path = Path()
            var open = false
            values { start, end, rate ->
                if (rate.isNaN() || rate <= 0f) {
                    open = false
                } else {
                    val top = base - maxOf(y(rate), 1.5f * dp)
                    if (!open) path.moveTo(x(start), base)
                    path.lineTo(x(start), top)
                    path.lineTo(x(end), top)
                    path.lineTo(x(end), base)
                    open = true
                }
            }
            d.drawPath(path, color, style = Stroke(1f * dp))
        }
        fun others() {
            if (compare && p.others.isNotEmpty()) {
                // p.envelope holds one value per hour from p.envelopeStart. For example, left =
                // envelopeStart + 7200 gives begin 2, and finish is clamped to the last index.
                val begin = ((left.toLong() - p.envelopeStart) / 3600L).toInt().coerceAtLeast(0)
                val finish = (((left + w / hourPx * 3600.0).toLong() - p.envelopeStart) / 3600L + 1)
                    .toInt().coerceAtMost(p.envelope.size - 1)
                outline(c.muted.copy(alpha = 0.8f)) { emit ->
                    for (i in begin..finish) emit(p.envelopeStart + i * 3600L, p.envelopeStart + (i + 1) * 3600L, p.envelope[i])
                }
            }
        }
        val half = p.rateMax / 2f
        // Half and full scale get dashed lines unless they fall on a multiple of 5, which the loop
        // below already draws solid.
        for (v in listOf(half, p.rateMax)) {
            if (v % 5f != 0f)
                d.drawLine(c.grid, Offset(0f, base - y(v)), Offset(w, base - y(v)), strokeWidth = thin, pathEffect = dash)
        }
        var v = 5f
        while (v <= p.rateMax) {
            d.drawLine(c.gridStrong, Offset(0f, base - y(v)), Offset(w, base - y(v)), strokeWidth = 1f * dp)
            v += 5f
        }
        d.drawLine(zeroLine, Offset(0f, base), Offset(w, base), strokeWidth = 1f * dp)
        future {
                bars(f.periods, base, y, 1f)
                others()
        }
        past {
                // When p.bars has observed bars, they replace the forecast in the past and the
                // forecast remains only as an outline. Otherwise the forecast bars are faded to
                // 45%.
                if (p.bars.isNotEmpty()) {
                    bars(p.bars, base, y, 1f)
                    outline(c.textPreview) { emit ->
                        for (period in f.periods.filter { visible(it.start, it.end) })
                            emit(period.start, period.end, period.precip / period.hours)
                    }
                } else {
                    bars(f.periods, base, y, 0.45f)
                    others()
                }
        }
        // Both rate labels sit at the right edge. Multiples of 5 are labelled strong, and the top
        // label carries the unit.
        pinned(trim(half), base - y(half), leftSide = false,
            style = if (half % 5f == 0f) labelStrong else label)
        pinned(trim(p.rateMax) + " mm/h", base - y(p.rateMax), leftSide = false,
            style = if (p.rateMax % 5f == 0f) labelStrong else label)
    }

    private fun clouds() {
        val top = yCloud
        val height = hCloud
        // Three equal rows for high, mid and low cloud, in that order.
        val band = height / 3f
        val rows = listOf("high", "mid", "low")
        val ink = Color(if (c.dark) 0xFFD5D8E0 else 0xFF6E7480)
        fun strips(s: Series, maxGap: Long) {
            val fields = listOf(s.cloudHigh, s.cloudMid, s.cloudLow)
            val range = window(s)
            for ((row, field) in fields.withIndex()) {
                val y = top + row * band
                var i = range.first
                // i is incremented first, so i - 1 and i are the interval's two samples and the
                // last index is never read past.
                while (i < range.last) {
                    val a = field[i]; val b = field[i + 1]
                    i++
                    if (a.isNaN() || b.isNaN()) continue
                    if (s.time[i] - s.time[i - 1] > maxGap) continue
                    // The mean of two percentages, so 60 and 80 give 0.7, drawn at 0.7 × 0.85
                    // alpha. Near-empty intervals under 0.02 are skipped.
                    val opacity = (a + b) / 200f
                    if (opacity < 0.02f) continue
                    // The extra half pixel of width overlaps each strip into the next one.
                    d.drawRect(ink.copy(alpha = opacity * 0.85f), Offset(x(s.time[i - 1]), y + 1f),
                        Size(x(s.time[i]) - x(s.time[i - 1]) + 0.5f, band - 2f))
                }
            }
        }
        future { strips(f, Series.GAP) }
        past {
                // In the past, observed cloud is drawn when available; otherwise the forecast is
                // drawn at half opacity.
                if (p.obsCloud) strips(obs!!, SILENCE)
                else faded(0.5f, top, top + height) { strips(f, Series.GAP) }
        }
        for ((row, name) in rows.withIndex()) pinned(name, top + row * band + band / 2f, leftSide = true, halo = false)
    }

    private fun wind() {
        val y = ::yWindSpeed
        var tick = 5f
        while (tick <= p.windMax) {
            d.drawLine(c.gridStrong, Offset(0f, y(tick)), Offset(w, y(tick)), strokeWidth = 1f * dp)
            tick += 5f
        }
        d.drawLine(zeroLine, Offset(0f, yAxisWind), Offset(w, yAxisWind), strokeWidth = 1f * dp)
        // Gusts are a thin dashed line. Speed is a solid line over a 12% fill down to the wind
        // axis.
        fun curves(bottom: Float, s: Series, maxGap: Long) {
            d.drawPath(line(s, s.gust, y, maxGap), c.muted,
                style = Stroke(1.2f * dp, join = StrokeJoin.Round,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(2f * dp, 3f * dp))))
            val path = Path()
            val speed = line(s, s.windSpeed, y, maxGap, bottom = bottom, area = path)
            d.drawPath(path, c.textPreview.copy(alpha = 0.12f))
            d.drawPath(speed, c.textPreview, style = Stroke(1.8f * dp, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
        future {
                curves(yAxisWind, f, Series.GAP)
        }
        past {
                d.drawPath(line(f, f.windSpeed, y), c.textPreview,
                    style = Stroke(1.3f * dp, join = StrokeJoin.Round, pathEffect = was))
                if (p.obsWind) curves(yAxisWind, obs!!, SILENCE)
        }
        // Arrows are spaced at the smallest step of at least 20 dp.
        val step = listOf(1, 2, 3, 6, 12, 24).first { it * hourPx >= 20 * dp }
        val arrowTop = yWind + arrows / 2f
        val hour = 3600L
        var lastSeries: Series? = null
        var lastIndex = -1
        // Walks whole hours from one hour before the view to one hour after it, so arrows near the
        // edges still appear.
        var clock = (left - hour).toLong() / hour * hour
        val end = (left + w / hourPx * 3600.0).toLong() + hour
        while (clock <= end) {
            val next = clock + hour
            val zoned = Instant.ofEpochSecond(clock).atZone(zone)
            if (zoned.hour % step == 0 && zoned.minute == 0) {
                // observed wind where it covers this hour, the forecast elsewhere
                val series: Series = if (p.obsWind && clock <= obs!!.time.last() + 1800L && clock >= obs.time.first() - 1800L) obs
                             else f
                // The nearest sample is sought within 30 minutes for observations and within half
                // a step for the forecast.
                val window = if (series === obs) 1800L else step * 1800L
                val index = series.nearest(clock, window)
                // Skips an arrow that would reuse the same sample as the previous one.
                if (index >= 0 && (series !== lastSeries || index != lastIndex)) {
                    val dir = series.windDir[index]
                    val speed = series.windSpeed[index]
                    if (!dir.isNaN() && !speed.isNaN()) {
                        val px = x(clock)
                        // Length grows from 6 dp at calm to 14 dp at 12 m/s and above. For
                        // example, 6 m/s gives 10 dp.
                        val length = (6f + (speed / 12f).coerceIn(0f, 1f) * 8f) * dp
                        // The arrow is drawn pointing up and then rotated clockwise by dir + 180.
                        // A dir of 0 therefore points down, and 90 points left.
                        val bearing = dir + 180f
                        d.withTransform({ rotate(bearing, Offset(px, arrowTop)) }) {
                            val h = length / 2f
                            drawLine(c.textPreview, Offset(px, arrowTop + h), Offset(px, arrowTop - h),
                                strokeWidth = 1.4f * dp, cap = StrokeCap.Round)
                            drawLine(c.textPreview, Offset(px, arrowTop - h), Offset(px - 3.2f * dp, arrowTop - h + 3.2f * dp),
                                strokeWidth = 1.4f * dp, cap = StrokeCap.Round)
                            drawLine(c.textPreview, Offset(px, arrowTop - h), Offset(px + 3.2f * dp, arrowTop - h + 3.2f * dp),
                                strokeWidth = 1.4f * dp, cap = StrokeCap.Round)
                        }
                        lastSeries = series; lastIndex = index
                    }
                }
            }
            clock = next
        }
        var mark = 5f
        while (mark <= p.windMax) {
            // Up to 15 m/s every 5 m/s is labelled. Above that, only multiples of 10 and the
            // maximum are labelled, and the maximum carries the unit.
            if (p.windMax <= 15f || mark % 10f == 0f || mark == p.windMax)
                pinned(trim(mark) + (if (mark == p.windMax) " m/s" else ""), y(mark), leftSide = true, style = labelStrong)
            mark += 5f
        }
    }

    private fun pressure() {
        val scale = p.pressure
        val y = ::yPressureOf
        // One strong line per scale tick. Only the last tick label carries the unit.
        for (v in scale.ticks)
            d.drawLine(c.gridStrong, Offset(0f, y(v)), Offset(w, y(v)), strokeWidth = 1f * dp)
        val stroke = Stroke(1.6f * dp, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // Matches the other panels: the forecast is solid after now and dashed before it, with
        // observations solid over the past.
        future { d.drawPath(line(f, f.pressure, y), c.muted, style = stroke) }
        past {
                d.drawPath(line(f, f.pressure, y), c.muted,
                    style = Stroke(1.3f * dp, join = StrokeJoin.Round, pathEffect = was))
                if (p.obsPressure) d.drawPath(line(obs!!, obs.pressure, y, SILENCE), c.muted, style = stroke)
        }
        for ((i, mark) in scale.ticks.withIndex()) pinned(trim(mark) + (if (i == scale.ticks.lastIndex) " hPa" else ""),
            y(mark), leftSide = true, style = labelStrong)
        d.drawLine(zeroLine, Offset(0f, yAxis), Offset(w, yAxis), strokeWidth = 1f * dp)
    }

    /**
     * Pins a label at 4 dp from the left or right edge, vertically centred on y, over a 72%
     * background halo unless halo is false.
     */
    private fun pinned(text: String, y: Float, leftSide: Boolean, halo: Boolean = true,
               style: TextStyle = label) {
        val layout = measurer.measure(text, style)
        val x = if (leftSide) 4f * dp else w - layout.size.width - 4f * dp
        val top = y - layout.size.height / 2f
        if (halo)
            d.drawRect(c.bg.copy(alpha = 0.72f), Offset(x - 2f * dp, top),
                Size(layout.size.width + 4f * dp, layout.size.height.toFloat()))
        d.drawText(layout, topLeft = Offset(x, top))
    }

    private fun ends() {
        // Only a forecast ending more than an hour before p.t1 gets a dashed end line. The label
        // is drawn only when it fits right of the line.
        if (f.end >= p.t1 - 3600) return
        val px = x(f.end)
        if (px < 0 || px > w) return
        d.drawLine(c.muted, Offset(px, ySymbols), Offset(px, bottom), strokeWidth = thin, pathEffect = dash)
        val text = f.source.label + " ends"
        val layout = measurer.measure(text, label)
        if (px + 6f * dp + layout.size.width <= w)
            d.drawText(layout, topLeft = Offset(px + 6f * dp, ySymbols + (SYMBOLS * dp - layout.size.height) / 2f))
    }

    /**
     * A full-height vertical line from below the header to the axis. It is skipped when off
     * screen.
     */
    private fun marker(t: Long, color: Color, widthPx: Float) {
        val px = x(t)
        if (px < 0 || px > w) return
        d.drawLine(color, Offset(px, ySymbols), Offset(px, bottom), strokeWidth = widthPx * dp)
    }

    /**
     * Whole values print without decimals and others with one decimal, so 5.0 gives "5" and 2.5
     * gives "2.5".
     */
    private fun trim(v: Float) = if (v == floor(v)) v.toInt().toString() else String.format(Locale.ROOT, "%.1f", v)
}
