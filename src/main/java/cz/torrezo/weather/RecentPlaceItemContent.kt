package cz.torrezo.weather

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * Row for one recent search, shown with the search icon and never starred. The click callbacks are
 * remembered per place, so they are rebuilt only when their keys change.
 */
internal class RecentPlaceItemContent(
    private val items: List<Place>,
    private val graph: Graph,
    private val onDone: () -> Unit,
    private val settings: State<Settings>,
    private val removing: MutableState<Place?>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException if index is outside items.
        val place = items[index]
        PlaceRow(
            icon = AppIcons.search,
            title = place.name,
            subtitle = describe(place),
            active = place.id == settings.value.place?.id,
            onClick = remember(
                graph,
                place,
                onDone
            ) { selectRecentPlaceAction(graph, place, onDone) },
            onLongClick = remember(place) { requestRemoveRecentAction(place, removing) },
            starred = false,
            onStar = remember(
                graph,
                place
            ) { starPlaceAction(graph, place) })
    }
}
