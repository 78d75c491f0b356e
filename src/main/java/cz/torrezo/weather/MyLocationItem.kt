/*
 * Draws the "My location" row: while locating it shows a spinner and "Looking…", otherwise it
 * describes the selected place only if that place is flagged here.
 */
package cz.torrezo.weather

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState

fun myLocationItem(
    onHere: () -> Unit,
    settings: State<Settings>,
    locating: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = { MyLocationItem(onHere, settings, locating) }

@Composable
fun LazyItemScope.MyLocationItem(
    onHere: () -> Unit,
    settings: State<Settings>,
    locating: MutableState<Boolean>,
) {
    val here = settings.value.place?.takeIf { it.here }
    PlaceRow(
        icon = AppIcons.locate,
        title = "My location",
        subtitle = when {
            locating.value -> "Looking…"
            // Empty parts are dropped, so a place without a region shows only its name, with no
            // stray separator.
            here != null -> listOf(here.name, here.region)
                .filter { it.isNotEmpty() }.joinToString(" · ")
            else -> "Where this device is now"
        },
        active = here != null,
        onClick = onHere,
        loading = locating.value,
    )
}
