package cz.torrezo.weather

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Receives the answer to the location permission request.
fun permissionResultCallback(
    scope: CoroutineScope,
    locating: MutableState<Boolean>,
    denied: MutableState<Boolean>,
    context: Context,
    graph: Graph,
    onDone: () -> Unit,
): (Boolean) -> Unit = { handleLocationPermission(scope, locating, denied, context, graph, onDone, it) }

// A refusal is kept in denied; a grant locates at once.
fun handleLocationPermission(
    scope: CoroutineScope,
    locating: MutableState<Boolean>,
    denied: MutableState<Boolean>,
    context: Context,
    graph: Graph,
    onDone: () -> Unit,
    granted: Boolean,
) {
    denied.value = !granted
    if (granted) selectHere(scope, locating, context, graph, onDone)
}
