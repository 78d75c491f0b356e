/*
 * Runs the "My location" lookup: a click checks the coarse location permission and either looks
 * the device up at once or asks for the permission through the launcher. The lookup runs in the
 * given scope, marks locating while it runs, and on success stores the place with
 * graph.settings.select and calls onDone.
 */
package cz.torrezo.weather

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click action of the "My location" row.
fun locationRequestAction(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    locating: MutableState<Boolean>,
    denied: MutableState<Boolean>,
    graph: Graph,
    onDone: () -> Unit,
): () -> Unit = { requestLocation(context, launcher, scope, locating, denied, graph, onDone) }

// Locates at once when the permission is there, otherwise asks for it first.
fun requestLocation(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    locating: MutableState<Boolean>,
    denied: MutableState<Boolean>,
    graph: Graph,
    onDone: () -> Unit,
) {
    // A missing permission starts no lookup here; what happens next depends on the callback that
    // receives the launcher's result.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
    ) selectHere(scope, locating, context, graph, onDone)
    else launcher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
}

// Selects the device's place; without a fix nothing changes.
internal fun selectHere(
    scope: CoroutineScope,
    locating: MutableState<Boolean>,
    context: Context,
    graph: Graph,
    onDone: () -> Unit,
) {
    locating.value = true
    scope.launch {
        val place = herePlace(context)
        // Cleared before the null check, so a failed lookup also ends the loading state.
        locating.value = false
        if (place != null) {
            graph.settings.select(place)
            onDone()
        }
    }
}
