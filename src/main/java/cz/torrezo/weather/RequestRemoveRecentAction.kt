package cz.torrezo.weather

import androidx.compose.runtime.MutableState

// Marks the place as the one pending removal.
fun requestRemoveRecentAction(
    place: Place,
    removing: MutableState<Place?>,
): () -> Unit = { removing.value = place }
