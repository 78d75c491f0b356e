/*
 * Selects a recent place without recording another search, then calls onDone.
 */
package cz.torrezo.weather

fun selectRecentPlaceAction(
    graph: Graph,
    place: Place,
    onDone: () -> Unit,
): () -> Unit = { graph.settings.select(place); onDone() }
