package cz.torrezo.weather

/**
 * The stations chosen for one place.
 */
class ChmiChoice(
    /** The main station. */
    val main: Station,
    /** Rain / wind / pressure stations; null when there is none. Any may
     *  coincide with [main]. */
    val rain: Station?,
    val wind: Station?,
    val pressure: Station?,
) {
    /** Distinct stations: main first and always, then rain → wind → pressure. */
    val stations: List<Station>
        get() {
            // Deduplicates by id, not by instance, and keeps the first match, so main stays first.
            // For example, main A, rain A, wind B gives [A, B].
            val seen = HashSet<String>()
            return listOfNotNull(main, rain, wind, pressure).filter { seen.add(it.id) }
        }

    /** The precipitation / wind / pressure sources, omitted when they coincide
     *  with [main]. */
    val also: List<Pair<String, Station>>
        get() = listOf("precipitation" to rain, "wind" to wind, "pressure" to pressure)
            .mapNotNull { (label, s) -> s?.takeIf { it.id != main.id }?.let { label to it } }
}
