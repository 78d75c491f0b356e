/*
 * Draws one starred place in a lazy list. It holds the list, the graph, the settings state and the
 * removal state, so the list only has to pass the item scope and an index. A row shows as active
 * when its id matches the place selected in settings. Its tap, long-press and star callbacks are
 * remembered per place, so recomposition reuses them.
 */
package cz.torrezo.weather

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * Row for a saved place with the map pin icon, always starred.
 */
internal class FavoritePlaceItemContent(
    private val items: List<Place>,
    private val graph: Graph,
    private val onDone: () -> Unit,
    private val settings: State<Settings>,
    private val removing: MutableState<Place?>
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or this throws.
        val place = items[index]
        PlaceRow(
            icon = AppIcons.mapPin,
            title = place.name,
            subtitle = describe(place),
            active = place.id == settings.value.place?.id,
            onClick = remember(
                graph,
                place,
                onDone
            ) { selectRecentPlaceAction(graph, place, onDone) },
            onLongClick = remember(place) { requestRemovePlaceAction(place, removing) },
            starred = true,
            onStar = remember(graph, place) { unstarPlaceAction(graph, place) })
    }
}
