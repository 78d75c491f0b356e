package cz.torrezo.weather

// Records the search, then makes the place the selected one.
fun selectSearchPlaceAction(
    graph: Graph,
    place: Place,
    onDone: () -> Unit,
): () -> Unit = { graph.settings.searched(place); graph.settings.select(place); onDone() }
