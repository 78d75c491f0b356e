package cz.torrezo.weather

// Removes a place from the favorites.
fun unstarPlaceAction(
    graph: Graph,
    place: Place,
): () -> Unit = { graph.settings.star(place, false) }
