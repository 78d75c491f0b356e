package cz.torrezo.weather

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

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
