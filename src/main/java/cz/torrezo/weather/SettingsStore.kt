package cz.torrezo.weather

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray

// Loaded from the preferences once at start-up and written through on every change.
class SettingsStore(private val prefs: SharedPreferences) {
    /**
     * Runs during construction, so the saved state is read once, before any collector can see the
     * flow.
     */
    private val _settings = MutableStateFlow(load())
    val settings: StateFlow<Settings> = _settings

    /**
     * Unknown enum names, unknown source ids and unreadable JSON fall back to defaults instead of
     * failing. A single bad entry drops its whole list.
     */
    private fun load(): Settings {
        fun opt(key: String) = prefs.getString(key, null)
        return Settings(
            theme = opt("theme")?.let { runCatching { Theme.valueOf(it) }.getOrNull() } ?: Theme.SYSTEM,
            places = opt("places")?.let { raw ->
                runCatching {
                    val array = JSONArray(raw)
                    (0 until array.length()).map { Place.fromJson(array.getJSONObject(it)) }
                }.getOrDefault(emptyList())
            } ?: emptyList(),
            current = opt("current"),
            previous = opt("previous"),
            searched = opt("searched")?.let { raw ->
                runCatching {
                    val array = JSONArray(raw)
                    (0 until array.length()).map { Searched.fromJson(array.getJSONObject(it)) }
                }.getOrDefault(emptyList())
            } ?: emptyList(),
            background = opt("background")?.let { runCatching { Background.valueOf(it) }.getOrNull() }
                ?: Background.ANY,
            // yr by default.
            source = Source.entries.find { it.id == opt("source") } ?: Source.YR,
            // Stored comma-separated; empty entries are dropped.
            hidden = (opt("hidden") ?: "").split(',').filter { it.isNotEmpty() }.toSet(),
            compare = prefs.getBoolean("compare", true),
            // How many dp one hour takes in the hourly chart.
            hourDp = prefs.getFloat("hourDp", 9f),
            radarMinutes = prefs.getInt("radarMinutes", 60),
        )
    }

    // Saves only when the value actually changed.
    fun update(s: Settings) {
        if (s == _settings.value) return
        // The flow is updated before the write, and apply() saves asynchronously, so collectors
        // see the change before it is on disk.
        _settings.value = s
        prefs.edit()
            .putString("theme", s.theme.name)
            .putString("places", JSONArray(s.places.map { it.toJson() }).toString())
            .putString("current", s.current)
            .putString("previous", s.previous)
            .putString("searched", JSONArray(s.searched.map { it.toJson() }).toString())
            .putString("background", s.background.name)
            .putString("source", s.source.id)
            .putString("hidden", s.hidden.joinToString(","))
            .putBoolean("compare", s.compare)
            .putFloat("hourDp", s.hourDp)
            .putInt("radarMinutes", s.radarMinutes)
            .apply()
    }

    fun edit(change: (Settings) -> Settings) = update(change(_settings.value))

    // Selecting a place makes it current and keeps its last-seen mark up to date.
    // A place that is neither starred nor HERE and that has not been looked at for a week goes
    // away quietly at this point; the selected place itself is always kept.
    fun select(place: Place, now: Long = System.currentTimeMillis()) {
        val s = _settings.value
        val existing = s.places.find { it.id == place.id }
        // A saved place keeps its stored star. The passed flag counts only when the place is new.
        val kept = place.copy(starred = existing?.starred ?: place.starred, seen = now)
        val places = if (existing != null) s.places.map { if (it.id == place.id) kept else it }
                     else s.places + kept
        val pruned = places.filter {
            it.starred || it.here || it.id == place.id || now - it.seen < Settings.KEEP_MS
        }
        val old = s.place?.id
        // The previous id changes only when switching away from a different, existing place.
        // Reselecting the same place leaves it as it was.
        update(s.copy(places = pruned, current = place.id,
                      previous = if (old == null || old == place.id) s.previous else old))
    }

    fun searched(place: Place, now: Long = System.currentTimeMillis()) {
        val s = _settings.value
        // Each search bumps the place's count; the 40 most searched are kept, latest first among equals.
        val found = s.searched.find { it.place.id == place.id }
        val rest = s.searched.filterNot { it.place.id == place.id }
        // With star and seen mark cleared, entries for the same id compare equal whatever state
        // the caller's copy had.
        val stored = place.copy(starred = false, seen = 0)  // stored without star or last-seen mark
        val entry = Searched(stored, (found?.count ?: 0) + 1, now)
        // Counts 3, 5 and 3 sort as 5, then the two 3s with the later one first. Only the first 40
        // survive.
        val list = (rest + entry).sortedWith(compareByDescending<Searched> { it.count }
            .thenByDescending { it.last }).take(Settings.SEARCH_HISTORY)
        update(s.copy(searched = list))
    }

    // Refreshes a saved place's last-seen mark, at most once an hour.
    fun touch(place: Place, now: Long = System.currentTimeMillis()) {
        // 3,600,000 ms is one hour. The check uses the passed copy's mark, not the stored one.
        if (now - place.seen < 3_600_000) return
        val s = _settings.value
        // A place that is not saved leaves the list unchanged.
        update(s.copy(places = s.places.map { if (it.id == place.id) it.copy(seen = now) else it }))
    }

    fun star(place: Place, on: Boolean, now: Long = System.currentTimeMillis()) {
        val s = _settings.value
        // An unsaved place is added even when unstarring, with its seen mark set to now.
        update(if (s.places.any { it.id == place.id })
            s.copy(places = s.places.map { if (it.id == place.id) it.copy(starred = on) else it })
        else s.copy(places = s.places + place.copy(starred = on, seen = now)))
    }

    fun remove(place: Place) {
        val s = _settings.value
        val places = s.places.filterNot { it.id == place.id }
        // Removing the current place falls back to the first remaining one.
        val current = if (s.current == place.id) places.firstOrNull()?.id else s.current
        update(s.copy(places = places, current = current,
                      searched = s.searched.filterNot { it.place.id == place.id }))
    }
}
