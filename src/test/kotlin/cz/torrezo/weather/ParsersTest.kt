package cz.torrezo.weather

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParsersTest {
    private val nan = Float.NaN
    private val t0 = 1704067200L // 2024-01-01T00:00Z

    /** "start-end precip kind symbol", times relative to [from]. */
    private fun p(s: Series, from: Long = 0) = s.periods.map { "${it.start - from}-${it.end - from} ${it.precip} ${it.kind} ${sym(it.symbol)}" }

    /** e.g. "PARTLY+RAIN1+SH+TS": sky, what falls and how hard, showers, thunder. */
    private fun sym(s: Symbol?) = s?.run {
        listOfNotNull("$sky", "$precip$intensity".takeIf { precip != Precip.NONE || intensity != 0 },
            "SH".takeIf { showers }, "TS".takeIf { thunder }).joinToString("+")
    }

    @Test fun metSymbolReadsWeatherAndIgnoresVariant() {
        assertEquals(listOf("PARTLY+RAIN1+SH", "PARTLY+SLEET3+SH+TS", "CLOUDY+SNOW2", "CLEAR", "FOG", null),
            listOf("lightrainshowers_day", "heavysleetshowersandthunder_night", "snow", "clearsky_polartwilight",
                "fog", "sunnyish_day").map { sym(metSymbol(it)) })
    }

    @Test fun parseMetClampsPeriodsAndPicksKinds() {
        fun e(time: String, data: String) = """{"time":"2024-01-01T$time:00Z","data":{$data}}"""
        fun t(v: Any) = """"instant":{"details":{"air_temperature":$v}}"""
        val body = """{"geometry":{"coordinates":[14.4,50.1,250]},"properties":{
            "meta":{"updated_at":"2024-01-01T00:00:00Z"},"timeseries":[
            ${e("00:00", """"instant":{"details":{"air_temperature":0,"wind_speed":null}},
                "next_1_hours":{"summary":{"symbol_code":"cloudy"},"details":{"precipitation_amount":0.4}},
                "next_6_hours":{"details":{"precipitation_amount":9}}""")},
            ${e("01:00", """${t(2)},"next_6_hours":{"summary":{"symbol_code":"lightsleet"},"details":
                {"precipitation_amount":1,"precipitation_amount_min":0.5,"precipitation_amount_max":2}}""")},
            ${e("03:00", """${t(3)},"next_6_hours":{"summary":{"symbol_code":"x_day"}}""")},
            ${e("03:30", "")}, ${e("04:30", """${t("\"warm\"")},"next_6_hours":{}""")}]}}"""
        val f = parseMet(body, 5L)
        assertEquals(t0, f.issued)
        assertEquals(250.0, f.elevation)
        assertEquals(listOf(0L, 3600L, 10800L, 12600L, 16200L), f.time.map { it - t0 })
        assertEquals(listOf(0f, 2f, 3f, nan, nan), f.temperature.toList())
        assertTrue(f.windSpeed[0].isNaN() && f.humidity[1].isNaN())
        assertEquals(listOf(
            "0-3600 0.4 SNOW CLOUDY",           // hourly block wins; 0 °C and a dry symbol give snow
            "3600-10800 1.0 SLEET CLOUDY+SLEET1", // cut at the next sample; the symbol's kind beats 2 °C
            "10800-14400 NaN RAIN null",         // next sample 30 min away: still an hour; unknown symbol
            "16200-37800 NaN RAIN null",         // 03:30 has no block; the last runs its span; NaN °C: rain
        ), p(f, t0))
        assertEquals(listOf(0.5f, 2f), f.periods[1].let { listOf(it.precipMin, it.precipMax) })
        val bare = parseMet("""{"geometry":{"coordinates":[14.4,50.1]},"properties":{"meta":{"updated_at":"soon"},
            "timeseries":[${e("00:00", """${t(-3)},"next_1_hours":{}""")}]}}""", 0)
        assertTrue(bare.issued == null && bare.elevation == null)
        assertEquals(Precip.SNOW, bare.periods.single().kind)
        assertThrows(Exception::class.java) { parseMet("""{"properties":{"timeseries":[{"time":"x","data":{}}]}}""", 0) }
    }

    private val n5 = arrayOfNulls<Any>(5)
    private fun col(name: String, vararg v: Any?) = "\"$name\":[" + v.joinToString(",") + "]"

    @Test fun parseOpenMeteoSuffixedColumnsTrimAndNullGrids() {
        val a = "chmi_aladin_central_europe_2km"
        val body = """{"elevation":310.0,"hourly":{${col("time", 0, 3600, 7200, 10800, 14400)},
            ${col("temperature_2m", 1, 1, 1, 1, 1)}, ${col("temperature_2m_chmi_aladin_cz_1km", *n5)},
            ${col("temperature_2m_$a", null, 5, 6, 7, null)}, ${col("wind_speed_10m_$a", 9, 1, 2, null, 9)},
            ${col("precipitation_$a", 9, 9, 0.5, 1.2, 9)}, ${col("rain_$a", 0, 0, 0.5, 0, 0)},
            ${col("snowfall_$a", 0, 0, 0.2, 0, 0)}, ${col("weather_code_$a", 0, 0, 3, 71, 0)},
            ${col("temperature_2m_icon_d2", *n5)}}}"""
        val m = parseOpenMeteo(body, 7L, listOf(Source.ALADIN, Source.ICON_D2, Source.GFS))
        // ICON-D2's temperature is all null, GFS has no columns at all.
        assertEquals(mapOf(Source.ICON_D2 to null, Source.GFS to null), m - Source.ALADIN)
        val f = m[Source.ALADIN]!!
        assertEquals("2.3 km", f.detail) // the 1 km grid has no temperature, so the second grid is taken
        assertEquals(310.0, f.elevation)
        assertEquals(listOf(3600L, 7200L, 10800L), f.time.toList())
        assertEquals(listOf(5f, 6f, 7f), f.temperature.toList())
        assertEquals(listOf(1f, 2f, nan), f.windSpeed.toList())
        assertTrue(f.pressure.all { it.isNaN() })
        assertEquals(listOf("3600-7200 0.5 SLEET CLOUDY", "7200-10800 1.2 SNOW CLOUDY+SNOW1"), p(f))
    }

    @Test fun parseOpenMeteoSingleGridBareColumnsAndErrors() {
        val body = """{"hourly":{${col("time", 0, 3600, 7200, 10800)}, ${col("temperature_2m", 1, 2, 3, 4)},
            ${col("temperature_2m_icon_d2", null, null, null, null)}, ${col("rain", 0, 0, 0, 0.4)},
            ${col("snowfall", 0, 0.3, 0, 0)}, ${col("weather_code", 0, 0, null, 71)}}}"""
        val f = parseOpenMeteo(body, 0, listOf(Source.ICON_D2))[Source.ICON_D2]!!
        assertNull(f.elevation)
        assertEquals(listOf(1f, 2f, 3f, 4f), f.temperature.toList())
        assertEquals(listOf("0-3600 NaN SNOW CLEAR", "3600-7200 NaN RAIN null", "7200-10800 NaN RAIN CLOUDY+SNOW1"), p(f))
        val one = parseOpenMeteo("""{"hourly":{${col("time", 0, 3600)}, ${col("temperature_2m", null, 4)}}}""",
            0, listOf(Source.GFS))[Source.GFS]!!
        assertEquals(listOf(3600L), one.time.toList())
        assertTrue(one.periods.isEmpty())
        val err = assertThrows(IllegalStateException::class.java) {
            parseOpenMeteo("""{"error":true,"reason":"No such model"}""", 0, listOf(Source.GFS))
        }
        assertEquals("No such model", err.message)
    }

    @Test fun parseGeocodeBuildsRegionsAndHandlesNoResults() {
        fun r(id: Int, name: String, code: String, admin: String, more: String = "") =
            """{"id":$id,"name":"$name","latitude":50.5,"longitude":14.5,"feature_code":"$code","admin1":"$admin","country":"Czechia"$more}"""
        val places = parseGeocode("""{"results":[${r(123, "Praha", "PPLC", "Praha", ""","elevation":202,"timezone":"Europe/Prague"""")},
            ${r(7, "Sněžka", "MT", "Liberec")}, ${r(8, "Lipno", "RSV", "Czechia")}]}""")
        assertEquals(Place("g123", "Praha", "Czechia", 50.5, 14.5, 202.0, "Europe/Prague"), places[0])
        assertEquals(Place("g7", "Sněžka", "mountain, Liberec, Czechia", 50.5, 14.5), places[1])
        assertEquals("lake, Czechia", places[2].region)
        assertEquals(emptyList<Place>(), parseGeocode("""{"generationtime_ms":0.2}"""))
    }

    private fun rows(vararg r: String) = """{"data":{"data":{"values":[${r.joinToString(",")}]}}}"""

    @Test fun parseChmiStationsCombinesCapabilitiesAndDropsStationsWithNone() {
        val meta2 = rows("""["10M","A","T"]""", """["10M","A","SRA10M"]""", """["10M","A","Fprum"]""",
            """["10M","A","P"]""", """["10M","B","F"]""", """["DLY","B","T"]""", """["10M","C","H"]""")
        val meta1 = rows("""["A",0,"Alpha",14.5,50.1,300]""", """["B",0,"Beta",14.6,50.2,null]""",
            """["C",0,"Gamma",14.7,50.3,200]""")
        val s = parseChmiStations(meta1, meta2)
        assertEquals(listOf("A" to 15, "B" to 4), s.map { it.wsi to it.measures })
        assertEquals(listOf("Alpha", 50.1, 14.5, 300.0), s[0].let { listOf(it.name, it.lat, it.lon, it.elevation) })
        assertNull(s[1].elevation)
    }

    // 0.1° of latitude is about 11.1 km.
    private fun chmi(id: String, dLat: Double, has: Int, elevation: Double? = null) = ChmiStation(id, id, 50.0 + dLat, 14.0, elevation, has)
    private fun ids(c: ChmiChoice?) = c?.let { listOf(it.main, it.rain, it.wind, it.pressure).map { s -> s?.id } }

    @Test fun chooseChmiAnchorsOnTemperatureAndFillsTheRest() {
        val low = chmi("low", 0.2, 1, 250.0)   // 22 km, 50 m higher: score 27
        val near = chmi("near", 0.1, 1, 900.0) // 11 km, 700 m higher: score 81
        val far = chmi("far", 0.3, 15, 200.0)  // 33 km: too far for the main station
        val rain = chmi("rain", -0.1, 2)
        val c = chooseChmi(listOf(near, low, far, rain, chmi("wind", 0.25, 4), chmi("p", 0.6, 8)), 50.0, 14.0, 200.0)
        assertEquals(listOf("low", "rain", "wind", "far"), ids(c))
        assertEquals(22.24, c!!.main.km, 0.05)
        // Rain past 15 km and wind past 30 km are left out; without an elevation only distance counts.
        assertEquals(listOf("near", null, null, null),
            ids(chooseChmi(listOf(near, low, chmi("rain", -0.15, 2), chmi("wind", 0.28, 4)), 50.0, 14.0, null)))
        // A main station that measures everything serves everything, even with nearer ones about.
        assertEquals(listOf("all", "all", "all", "all"),
            ids(chooseChmi(listOf(chmi("all", 0.2, 15), chmi("r", 0.01, 6), chmi("p", 0.01, 8)), 50.0, 14.0, 200.0)))
        assertNull(chooseChmi(listOf(far, rain, chmi("cold", 0.9, 1)), 50.0, 14.0, 200.0))
    }

    @Test fun parseChmiDaySkipsNullsQualityFourUnknownElementsAndBadTimes() {
        fun r(el: String, time: String, v: Any?, q: Int = 0) = """["A","$el","2024-01-01T$time:00Z",$v,null,$q]"""
        val d = parseChmiDay(rows(r("T", "00:00", 1.5), r("T", "00:10", null), r("T", "00:20", 9.9, 4),
            r("T", "00:30", 2.5, 1), r("XX", "00:00", 3), """["A","H","noon",50,null,0]""", r("T", "00:00", 1.7)))
        assertEquals(mapOf("T" to mapOf(t0 to 1.7f, t0 + 1800 to 2.5f)), d)
    }

    private fun st(id: String, elevation: Double? = null) = Station(id, id, 50.0, 14.0, elevation, 1.0)

    @Test fun chmiSeriesJoinsStationsRainPeriodsAndSeaLevelPressure() {
        val data = mapOf(
            "A" to mapOf("T" to mapOf(0L to 20f, 600L to 12f), "H" to mapOf(0L to 50f)),
            "W" to mapOf("Fprum" to mapOf(600L to 4f), "F" to mapOf(600L to 3f, 1200L to 5f),
                "D" to mapOf(600L to 90f), "Fmax" to mapOf(600L to 8f)),
            "P" to mapOf("P" to mapOf(0L to 950f), "T" to mapOf(0L to 10f, 3000L to 9f)),
            "R" to mapOf("SRA10M" to mapOf(1800L to 0.2f, 1200L to 0.4f)))
        val s = chmiSeries(ChmiChoice(st("A", 300.0), st("R"), st("W"), st("P", 500.0)), data)
        // Rain, the pressure station's T and the unused F add no times.
        assertEquals(listOf(0L, 600L), s.time.toList())
        assertEquals(9.26f, s.dewPoint[0], 0.05f)
        assertTrue(s.dewPoint[1].isNaN())
        assertEquals(listOf(nan, 4f, nan, 90f, nan, 8f), listOf(s.windSpeed, s.windDir, s.gust).flatMap { it.toList() }) // Fprum before F; D without Dprum
        // 950 hPa at 500 m with the pressure station's own 10 °C, not the main station's 20 °C.
        assertEquals(1008.7f, s.pressure[0], 0.1f)
        assertTrue(s.pressure[1].isNaN())
        assertEquals(listOf("600-1200 0.4 RAIN null", "1200-1800 0.2 RAIN null"), p(s))
        // Without the pressure station's height no reduction; without a rain station no periods.
        val bare = chmiSeries(ChmiChoice(st("A"), null, null, st("P")), data)
        assertTrue(bare.pressure.all { it.isNaN() } && bare.periods.isEmpty())
    }

    @Test fun parseMetarStationsFiltersNamesAndDedupes() {
        fun r(id: String, name: String, lat: Any?, temp: Any? = 4, more: String = "") =
            """{"icaoId":"$id","name":"$name","lat":$lat,"lon":14.26,"temp":$temp$more}"""
        val s = parseMetarStations("[" + listOf(r("LKPR", "Praha/Ruzyne Intl, CZ", 50.1, more = ",\"elev\":380"),
            r("LKPR", "Second", 50.1), r("LKKB", "Kbely", 50.1, null), r("", "Nameless", 50.1), r("LKVO", "Vodochody Arpt.", 50.2), r("EDDY", "Intl Airport", 50.0)).joinToString(",") + "]", 50.0, 14.26)
        assertEquals(listOf("Praha/Ruzyne airport", "Vodochody airport", "EDDY airport"), s.map { it.name })
        assertEquals(listOf("LKPR", "LKVO", "EDDY"), s.map { it.id })
        assertEquals(listOf(380.0, null, null), s.map { it.elevation })
        assertEquals(11.12, s[0].km, 0.01)
    }

    @Test fun chooseStationScoresDistanceAndHeightWithinRange() {
        fun s(id: String, km: Double, elevation: Double?) = Station(id, id, 0.0, 0.0, elevation, km)
        val list = listOf(s("A", 10.0, 1000.0), s("B", 40.0, 300.0), s("C", 85.0, 300.0))
        assertEquals("B", chooseStation(list, 300.0)?.id) // 40 beats 10 + 70
        assertEquals("A", chooseStation(list, null)?.id)
        assertEquals("D", chooseStation(list + s("D", 30.0, null), 300.0)?.id) // no height: distance only
        assertNull(chooseStation(listOf(s("C", 80.1, 300.0)), 300.0))
    }

    @Test fun metarSymbolReadsWeatherAndCloud() {
        assertEquals(listOf("CLEAR", "CLEAR", "FAIR", "PARTLY", "CLOUDY"), listOf(nan, 9.9f, 10f, 30f, 60f).map { sym(metarSymbol("", it)) })
        val cases = listOf("TS" to 20f, "VCTS VCSH" to 20f, "FG" to 0f, "MIFG BCFG PRFG" to 0f, "-RA" to 20f,
            "SHSN" to 20f, "-SHRA" to 100f, "+TSRA BR" to 50f, "-RA SN" to 50f, "-FZDZ" to 0f, "PL" to 0f)
        assertEquals(listOf("CLOUDY+TS", "FAIR", "FOG", "CLEAR", "CLOUDY+RAIN1", "PARTLY+SNOW2+SH", "CLOUDY+RAIN1+SH",
            "CLOUDY+RAIN3+TS", "CLOUDY+SLEET2", "CLOUDY+SLEET1", "CLOUDY+SLEET2"), cases.map { sym(metarSymbol(it.first, it.second)) })
    }

    @Test fun parseMetarConvertsUnitsLayersAndDedupes() {
        val s = parseMetar("""[
            {"obsTime":7200,"temp":10,"dewp":5,"wspd":10,"wgst":20,"slp":null,"altim":1013,"cover":"OVC","wxString":"-SHRA",
             "clouds":[{"cover":"FEW","base":2000},{"cover":"OVC","base":8000},{"cover":"SCT","base":25000}]},
            {"obsTime":9000,"temp":3,"clouds":[{"cover":"BKN"}],"cover":"BKN"}, {"obsTime":7200,"temp":99},
            {"obsTime":null,"temp":1}, {"obsTime":0,"temp":2,"dewp":2,"slp":1020,"altim":1000,"clouds":[],"cover":"CAVOK"}]""")
        assertEquals(listOf(0L, 7200L, 9000L), s.time.toList())
        assertEquals(listOf(2f, 10f, 3f), s.temperature.toList()) // the first of two 7200 reports is kept
        assertEquals(100f, s.humidity[0], 0.01f)
        assertEquals(71.0f, s.humidity[1], 0.5f)
        assertEquals(listOf(1020f, 1013f, nan), s.pressure.toList()) // altimeter when there is no slp
        assertEquals(5.14444f, s.windSpeed[1], 1e-4f) // knots to m/s
        assertEquals(10.28888f, s.gust[1], 1e-4f)
        fun layers(i: Int) = (5..7).map { s.values[it][i] }
        assertEquals(listOf(0f, nan, nan), layers(0))     // CAVOK speaks only for the low layer
        assertEquals(listOf(19f, 100f, nan), layers(1))   // above overcast is unknown
        assertEquals(listOf(75f, 0f, 0f), layers(2))      // a layer without a base is low
        assertEquals(listOf(0f, 100f, 75f), s.cloud.toList())
        assertEquals(listOf("0-3600 NaN NONE CLEAR", "7200-9000 NaN NONE CLOUDY+RAIN1+SH", "9000-9600 NaN NONE CLOUDY"), p(s))
    }
}
