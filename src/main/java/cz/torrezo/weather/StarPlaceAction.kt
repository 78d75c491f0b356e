package cz.torrezo.weather

// Adds a place to the favorites.
fun starPlaceAction(
    graph: Graph,
    place: Place,
): () -> Unit = { graph.settings.star(place, true) }
