/*
 * Draws the row for one search result: the place at the given index, with a map-pin icon, never
 * marked active, and starred when a saved place shares its id. Click and star callbacks are
 * remembered per place, and the star callback is also rebuilt when the starred state flips, so a
 * toggle always acts on the current state.
 */
package cz.torrezo.weather

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class SearchPlaceItemContent(
    private val items: List<Place>,
    private val graph: Graph,
    private val onDone: () -> Unit,
    private val settings: State<Settings>
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws if the index is outside items.
        val place = items[index]
        // A result is starred when a saved place with the same id is starred.
        val starred = settings.value.places.any { other ->
            other.id == place.id && other.starred
        }
        PlaceRow(
            icon = AppIcons.mapPin,
            title = place.name,
            subtitle = describe(place),
            active = false,
            onClick = remember(
                graph,
                place,
                onDone
            ) { selectSearchPlaceAction(graph, place, onDone) },
            starred = starred,
            onStar = remember(
                graph,
                place,
                starred
            ) { toggleStarAction(graph, place, starred) })
    }
}
