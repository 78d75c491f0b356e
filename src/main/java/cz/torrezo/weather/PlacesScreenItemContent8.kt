package cz.torrezo.weather

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * Row for a saved place with the map pin icon, always starred.
 */
internal class PlacesScreenItemContent8(
    private val items: List<Place>,
    private val graph: Graph,
    private val onDone: () -> Unit,
    private val settings: State<PlacesScreenState>,
    private val removing: MutableState<Boolean>
) : @Composable (LazyItemScope.(Int) -> Unit) {

    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val place = items[index]
        PlaceRow(
            icon = AppIcons.MapPin,
            title = place.name,
            description = place.describe(),
            focused = place.id == settings.value.place?.id,
            onClick = remember(
                graph,
                place,
                onDone
            ) { PlacesScreenItem6Action1(graph, place, onDone) },
            onLongClick = remember(place) { PlacesScreenItem6Action2(place, removing) },
            starred = true,
            onToggleStar = remember(graph, place) { PlacesScreenItem6Action3(graph, place) })
    }
}
