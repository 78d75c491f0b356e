package cz.torrezo.weather

import android.content.Context
import android.content.SharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val day = 86_400_000L
    private val now = 1000 * day
    private lateinit var prefs: SharedPreferences
    private lateinit var store: SettingsStore
    private val s get() = store.settings.value

    private fun pl(id: String, seen: Long = 0, starred: Boolean = false, here: Boolean = false, name: String = id) =
        Place(id, name, "", 50.0, 14.0, starred = starred, seen = seen, here = here)

    private fun ids(list: List<Place>) = list.map { it.id }

    @Before fun setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings-test", Context.MODE_PRIVATE)
        prefs.edit().clear().commit()
        store = SettingsStore(prefs)
    }

    @Test fun placeFallsBackToFirstAndLastExcludesCurrent() {
        val places = listOf(pl("a"), pl("b"))
        assertEquals("b", Settings(places = places, current = "b").place?.id)
        assertEquals("a", Settings(places = places, current = "gone").place?.id)
        assertNull(Settings(current = "a").place)
        assertEquals("a", Settings(places = places, current = "b", previous = "a").last?.id)
        assertNull(Settings(places = places, current = "b", previous = "b").last)
        assertNull(Settings(places = places, current = "gone", previous = "a").last) // a is the fallback current
    }

    @Test fun sourcesAreVisibleInOrderAndNeverEmpty() {
        assertEquals(Source.entries - Source.YR - Source.GFS, Settings(hidden = setOf("gfs", "yr", "nope")).sources)
        assertEquals(listOf(Source.YR), Settings(hidden = Source.entries.map { it.id }.toSet()).sources)
    }

    @Test fun starredAndTopSearches() {
        val star = pl("s", starred = true)
        val here = pl("h", starred = true, here = true)
        val places = listOf(pl("p1", name = "Stored"), star, here, pl("x"))
        assertEquals(listOf("s"), ids(Settings(places = places).starred))
        val searched = listOf(Searched(pl("p1"), 2, 10), Searched(pl("p2"), 5, 1), Searched(pl("p3"), 2, 20),
            Searched(star, 9, 0), Searched(here, 1, 5)) + (4..7).map { Searched(pl("p$it"), 1, it - 3L) }
        val top = Settings(places = places, searched = searched).topSearches
        // Most opened first, later first among equals, starred excluded (but not "here"), six at most.
        assertEquals(listOf("p2", "p3", "p1", "h", "p7", "p6"), ids(top))
        assertEquals("Stored", top[2].name) // the saved copy of a place wins over the searched one
    }

    @Test fun selectKeepsStarSetsPreviousAndPrunes() {
        store.select(pl("a"), now)
        assertEquals(listOf(pl("a", seen = now)), s.places)
        assertEquals("a" to null, s.current to s.previous)
        store.select(pl("b", starred = true), now + 1)
        assertEquals("b" to "a", s.current to s.previous)
        assertEquals(true, s.places[1].starred) // a new place takes the passed star
        store.select(pl("b", starred = false), now + 2)
        assertEquals("b" to "a", s.current to s.previous) // reselecting keeps previous
        assertEquals(true to now + 2, s.places[1].let { it.starred to it.seen }) // stored star kept

        store.update(Settings(current = "recent", places = listOf(pl("old", now - 7 * day), pl("oldStar", now - 8 * day, true),
            pl("oldHere", now - 8 * day, here = true), pl("recent", now - 7 * day + 1), pl("target", now - 30 * day))))
        store.select(pl("target"), now)
        assertEquals(listOf("oldStar", "oldHere", "recent", "target"), ids(s.places))
        assertEquals(now, s.places.last().seen)
        assertEquals("target" to "recent", s.current to s.previous)
    }

    @Test fun searchedCountsOrdersAndCaps() {
        store.searched(pl("p1", seen = 5, starred = true), 1)
        store.searched(pl("p2"), 2)
        store.searched(pl("p1"), 3)
        store.searched(pl("p3"), 4)
        assertEquals(listOf("p1" to 2, "p3" to 1, "p2" to 1), s.searched.map { it.place.id to it.count })
        assertEquals(pl("p1") to 3L, s.searched[0].let { it.place to it.last }) // stored without star or seen
        (0 until 40).forEach { store.searched(pl("q$it"), 10L + it) }
        assertEquals(Settings.SEARCH_HISTORY, s.searched.size)
        assertEquals(listOf("p1", "q39"), s.searched.take(2).map { it.place.id })
        assertEquals(listOf("q1", "q2", "q3"), s.searched.takeLast(3).map { it.place.id }.reversed())
    }

    @Test fun touchStarAndRemove() {
        store.update(Settings(places = listOf(pl("a", now), pl("b", now), pl("c", now)), current = "b",
            searched = listOf(Searched(pl("b"), 1, 1), Searched(pl("c"), 1, 1))))
        store.touch(pl("a", now), now + 3_599_999)
        assertEquals(now, s.places[0].seen) // less than an hour: untouched
        store.touch(pl("a", now), now + 3_600_000)
        assertEquals(now + 3_600_000, s.places[0].seen)
        store.touch(pl("b", 0), now + 1) // the passed copy's mark decides
        assertEquals(now + 1, s.places[1].seen)
        store.touch(pl("zz"), now)
        assertEquals(listOf("a", "b", "c"), ids(s.places))

        store.star(pl("c"), true)
        store.star(pl("new"), false, now = 42)
        assertEquals(listOf(false, false, true, false), s.places.map { it.starred })
        assertEquals(pl("new", seen = 42), s.places.last())

        store.remove(pl("b"))
        assertEquals(listOf("a", "c", "new"), ids(s.places))
        assertEquals("a", s.current) // the current place went: first remaining
        assertEquals(listOf("c"), s.searched.map { it.place.id })
        store.remove(pl("c"))
        assertEquals("a" to emptyList<Searched>(), s.current to s.searched)
    }

    @Test fun persistsThroughANewStoreAndSurvivesBadPrefs() {
        store.select(pl("a"), now)
        store.select(pl("b"), now)
        store.searched(pl("c", name = "Č"), now)
        store.star(pl("a"), true)
        store.edit { it.copy(theme = Theme.DARK, hidden = setOf("gfs", "aifs"), source = Source.ECMWF,
            background = Background.WIFI, compare = false, hourDp = 12.5f, radarMinutes = 30) }
        assertEquals(s, SettingsStore(prefs).settings.value)

        prefs.edit().putString("places", "[{\"id\":1}]").putString("searched", "nonsense").putString("theme", "PURPLE")
            .putString("source", "nope").putString("background", "SOMETIMES").putString("hidden", ",yr,,").commit()
        val bad = SettingsStore(prefs).settings.value
        assertEquals(Settings(current = "b", previous = "a", hidden = setOf("yr"), compare = false, hourDp = 12.5f,
            radarMinutes = 30), bad)
    }
}
