/*
 * Lays out the places picker as one lazy list: the "My location" row, a sticky "My places" header,
 * favorites, recent places and top searches. Favorites stay cut to the first FEW until the "show
 * all" row sets expanded, which swaps them for a text filter and the full matching list. The
 * expanded and query states are read while building and written by rows, so changing them rebuilds
 * the list; selections go to graph.settings and are followed by onDone.
 */
package cz.torrezo.weather

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Captures every argument in a LazyListScope lambda so the whole list content can be passed on as
 * one value.
 */
fun placesListBuilder(
    places: List<Place>,
    locating: MutableState<Boolean>,
    removing: MutableState<Place?>,
    colors: AppColors,
    graph: Graph,
    onHere: () -> Unit,
    settings: State<Settings>,
    onDone: () -> Unit,
    expanded: MutableState<Boolean>,
    query: MutableState<String>,
): LazyListScope.() -> Unit = { buildPlacesList(places, locating, removing, colors, graph, onHere, settings, onDone, expanded, query) }

fun LazyListScope.buildPlacesList(
    places: List<Place>, locating: MutableState<Boolean>,
    removing: MutableState<Place?>, colors: AppColors,
    graph: Graph, onHere: () -> Unit, settings: State<Settings>,
    onDone: () -> Unit,
    expanded: MutableState<Boolean>, query: MutableState<String>,
) {
    item(contentType = "here") { MyLocationItem(onHere, settings, locating) }

    // ---- Favorites ----
    stickyHeader(contentType = "section") { MyPlacesSection(onDone) }
    // The star hint appears only when there are no favorites and the list is collapsed.
    if (places.isEmpty() && !expanded.value) {
        item(contentType = "hint") { StarHintItem(colors) }
    }
    // Collapsed, the first FEW favorites show; expanded, the filtered list below shows them all.
    val visibleFavorites = if (expanded.value) emptyList()
        else places.asSequence().take(FEW).toList()
    // Stable keys + content types let Compose identify and reuse
    // rows across recompositions instead of rebuilding them.
    items(
        count = visibleFavorites.size,
        key = placeKeyLambda(Place::id, visibleFavorites),
        contentType = placeContentTypeLambda({ "favorite" }, visibleFavorites),
    ) { index -> FavoritePlaceItemContent(visibleFavorites, graph, onDone, settings, removing)(this, index) }
    if (expanded.value) {
        item(contentType = "filter") { PlaceFilterFieldItem(query, colors) }
        // Matching is a case-insensitive substring test on name or region after trimming; for
        // example " Pra " becomes "pra" and matches a place named "Prague". A blank query keeps
        // the full list.
        val filter = query.value.trim().lowercase()
        val filtered = if (filter.isEmpty()) places
            else places.filter {
                it.name.lowercase().contains(filter) ||
                    it.region.lowercase().contains(filter)
            }
        items(
            count = filtered.size,
            key = placeKeyLambda(Place::id, filtered),
            contentType = placeContentTypeLambda({ "favorite" }, filtered),
        ) { index -> FavoritePlaceItemContent(filtered, graph, onDone, settings, removing)(this, index) }
        // The message needs a real query, so a blank filter over no favorites shows nothing below
        // the field.
        if (filter.isNotEmpty() && filtered.isEmpty()) {
            item(contentType = "empty") { NothingByNameItem(colors) }
        }
    } else if (places.size > FEW) {
        // With more than FEW favorites, say 7, the collapsed list shows 5 and this row reads "7
        // places — show all"; clicking it sets expanded, which rebuilds the list in its filtered
        // form.
        item(contentType = "more") {
            PlaceRow(
                icon = AppIcons.chevronDown,
                title = "${places.size} places — show all",
                subtitle = "",
                active = false,
                onClick = { expanded.value = true },
            )
        }
    }

    // ---- Recent, most used first ----
    val recent = settings.value.searched
        .filter { r -> places.none { it.name == r.place.name && it.region == r.place.region } }
        .sortedByDescending { it.count }.map { it.place }
    // recent drops searched places whose name and region both equal a favorite's, then orders by
    // count, so counts 3, 1 and 5 list as 5, 3, 1; with none left, the header is skipped too.
    if (recent.isNotEmpty()) {
        item(contentType = "header") {
            Text("Recent", Modifier.padding(start = 20.dp, top = 18.dp, bottom = 4.dp),
                style = appText(12.sp, color = colors.muted))
        }
        items(
            count = recent.size,
            key = placeKeyLambda(Place::id, recent),
            contentType = placeContentTypeLambda({ "recent" }, recent),
        ) { index -> RecentPlaceItemContent(recent, graph, onDone, settings, removing)(this, index) }
    }

    // Top searches show once there is search history or a query.
    if (settings.value.topSearches.isNotEmpty() || query.value.isNotBlank()) {
        item(contentType = "header") { TopSearchesHeaderItem(colors) }
        // A non-blank query lists every searched place in place of the ranking.
        val top = when {
            // With a non-blank query, searched places are listed in stored order, not by count,
            // and favorites are not excluded as they are for recent.
            query.value.isNotBlank() -> settings.value.searched.map { it.place }
            else -> settings.value.topSearches
        }
        items(
            count = top.size,
            key = placeKeyLambda(Place::id, top),
            contentType = placeContentTypeLambda({ "top" }, top),
        ) { index ->
            val p = top[index]
            // Active means the selected place has the same name and region, not the same id.
            PlaceRow(AppIcons.mapPin, p.name, describe(p),
                active = settings.value.place?.name == p.name &&
                    settings.value.place?.region == p.region,
                onClick = selectTopPlaceAction(graph, p, onDone))
        }
    }
}

/** How many favorites show while the list is collapsed. */
const val FEW = 5

/**
 * Header of the favorites; its opaque bg background keeps rows from showing through while it
 * sticks to the top.
 */
@Composable
fun MyPlacesSection(onDone: () -> Unit) {
    val c = LocalAppColors.current
    Row(
        Modifier.fillMaxWidth().background(c.bg).padding(start = 20.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("My places", Modifier.weight(1f), style = appText(12.sp, FontWeight.Medium, c.muted))
        AppIconButton(AppIcons.close, "Done", onDone, tint = c.muted)
    }
}

/**
 * Writes query directly, so each keystroke rebuilds the list and filters again; the outer padding
 * insets the field by 20dp and the inner 12dp keeps the text off its dockField background.
 */
@Composable
fun PlaceFilterFieldItem(query: MutableState<String>, colors: AppColors) {
    BasicTextField(
        query.value, { query.value = it }, singleLine = true,
        textStyle = appText(15.sp, color = colors.text),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)
            .background(colors.dockField).padding(12.dp),
    )
}
