package cz.torrezo.weather

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * Row for one search result, shown with the search icon and never starred. The click callbacks are
 * remembered per place, so they are rebuilt only when their keys change.
 */
internal class PlacesScreenItemContent12(
    private val items: List<Place>,
    private val graph: Graph,
    private val onDone: () -> Unit,
    private val settings: State<PlacesScreenState>,
    private val removing: MutableState<Boolean>
) : @Composable (LazyItemScope.(Int) -> Unit) {

    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException if index is outside items.
        val place = items[index]
        PlaceRow(
            icon = AppIcons.Search,
            title = place.name,
            description = place.describe(),
            focused = place.id == settings.value.place?.id,
            onClick = remember(
                graph,
                place,
                onDone
            ) { PlacesScreenItem10Action1(graph, place, onDone) },
            onLongClick = remember(place) { PlacesScreenItem10Action2(place, removing) },
            starred = false,
            onToggleStar = remember(
                graph,
                place
            ) { PlacesScreenItem10Action3(graph, place) })
    }
}
