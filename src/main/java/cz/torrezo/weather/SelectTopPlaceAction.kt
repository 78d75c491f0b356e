/*
 * Counts the pick as a search before selecting it, then calls onDone.
 */
package cz.torrezo.weather

fun selectTopPlaceAction(
    graph: Graph,
    place: Place,
    onDone: () -> Unit,
): () -> Unit = { graph.settings.searched(place); graph.settings.select(place); onDone() }
