package cz.torrezo.weather

// Flips the place's starred state.
fun toggleStarAction(
    graph: Graph,
    place: Place,
    starred: Boolean,
): () -> Unit = { graph.settings.star(place, !starred) }
