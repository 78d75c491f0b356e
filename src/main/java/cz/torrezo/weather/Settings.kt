package cz.torrezo.weather

data class Settings(
    val theme: Theme = Theme.SYSTEM,
    val places: List<Place> = emptyList(),
    val current: String? = null,
    val previous: String? = null,
    val searched: List<Searched> = emptyList(),
    val background: Background = Background.ANY,
    val source: Source = Source.YR,
    // Ids of the sources the user has hidden.
    val hidden: Set<String> = emptySet(),
    val compare: Boolean = true,
    val hourDp: Float = 9f,
    val radarMinutes: Int = 60,
) {
    /**
     * Falls back to the first place when current is null or names no stored place, so this is null
     * only when places is empty.
     */
    val place: Place?
        get() = places.find { it.id == current } ?: places.firstOrNull()

    /** The visible sources, always in Source order. If every source is
     *  hidden, falls back to Yr so the list is never empty. */
    val sources: List<Source>
        get() = Source.entries.filterNot { it.id in hidden }.ifEmpty { listOf(Source.YR) }

    /** Starred places, excluding the "here" place. */
    val starred: List<Place> get() = places.filter { it.starred && !it.here }

    /** The previously selected place, or null if there is none or it is the
     *  current place. */
    val last: Place?
        get() {
            // This uses the resolved place rather than current, so a previous id equal to the
            // fallback first place is excluded too.
            val cur = place?.id
            return places.find { it.id == previous && it.id != cur }
        }

    /** The "top searches" filler: searched places, most-opened first
     *  (recency breaks ties), starred places excluded. */
    val topSearches: List<Place>
        get() {
            // Only starred places count here, and starred skips "here", so a starred "here" place
            // can still show as a top search.
            val pinned = starred.map { it.id }.toSet()
            return searched.filterNot { it.place.id in pinned }
                .sortedWith(compareByDescending<Searched> { it.count }.thenByDescending { it.last })
                .take(TOP_SEARCHES)
                // Prefer the stored copy of each place over the one saved with the search.
                .map { s -> places.find { it.id == s.place.id } ?: s.place }
        }

    /**
     * The 30L literal makes the arithmetic Long. STAR_KEEP_MS is 2,592,000,000 ms, which is above
     * Int.MAX_VALUE.
     */
    companion object {
        /** How long a star is kept. */
        const val STAR_KEEP_MS = 30L * 24 * 60 * 60 * 1000

        /** How many one-off "top search" places are offered, most-opened first. */
        const val TOP_SEARCHES = 6

        /** How long one-off searches are kept. */
        const val KEEP_MS = 7L * 24 * 60 * 60 * 1000

        /** Cap on the search history. */
        const val SEARCH_HISTORY = 40
    }
}
