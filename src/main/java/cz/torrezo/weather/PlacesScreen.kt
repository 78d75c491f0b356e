/*
 * Shows a place picker in Compose. The query is trimmed, debounced and sent to a geocoding URL
 * through `g.http.text`, and the parsed answer becomes the result list. A query shorter than two
 * characters shows something else: a "My location" row, the starred places and the often searched
 * places, all taken from the collected settings. A held row opens a sheet that stars, unstars or
 * removes that place. The location row first checks the coarse location permission, asking for it
 * if needed, then calls `locate()`. That runs `herePlace`, which uses `deviceLocation` and then
 * the geocoder, and on success selects the place and calls `onDone`.
 */
package cz.torrezo.weather

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The places screen: a search field, the results or the kept places, and a
 * sheet to star or remove one of them. With [topBar] it has a bar that closes
 * it, otherwise a plain title.
 */
@Composable
fun PlacesScreen(onDone: () -> Unit, topBar: Boolean) {
    val c = LocalAppColors.current
    val ctx = LocalContext.current
    val g = ctx.graph
    // Reading the settings as state makes every row recompose when star, select or remove change
    // the stored places.
    val settings by g.settings.settings.collectAsState()
    val scope = rememberCoroutineScope()

    /** The question in the field. Empty shows the kept places. */
    var query by remember { mutableStateOf("") }

    /** Results of the search; null means we do not search at all. */
    var results by remember { mutableStateOf<List<Place>?>(null) }
    /** The search is running now. */
    var searching by remember { mutableStateOf(false) }
    /** What went wrong with the search or the location. */
    var problem by remember { mutableStateOf<String?>(null) }
    // True while `locate()` waits for `herePlace`, which can take up to ten seconds plus the
    // geocoder lookup; it drives the spinner on the "My location" row.
    var locating by remember { mutableStateOf(false) }
    /** The place whose sheet (star, remove) is open. */
    var removing by remember { mutableStateOf<Place?>(null) }

    // The requester is remembered so the same instance stays attached to the field across
    // recompositions, for the focus effect below to use.
    val requester = remember { FocusRequester() }

    // Search as the question settles; a blank field goes back to the kept
    // places rather than asking the service.
    LaunchedEffect(query) {
        // Blank or one-letter questions return early: "  P " trims to "P", length 1, so results go
        // null and the kept places show again.
        val question = query.trim()
        // Each new question clears the old message, so a past failure does not stay under a field
        // that has changed.
        problem = null
        if (question.length < 2) {
            results = null
            searching = false
            return@LaunchedEffect
        }
        // Set before the delay, so the spinner also shows while the typing settles.
        searching = true
        // Wait for the typing to settle; a new letter cancels this run.
        delay(350)
        // The effect is keyed on `query`, so a new letter cancels this run during the delay or the
        // request and starts a fresh one.
        try {
            val lang = Locale.getDefault().language
            val json = g.http.text(geocodeUrl(question, lang))
            results = parseGeocode(json)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a run replaced by newer typing is not shown as a
            // failed search.
            throw e
        } catch (e: Throwable) {
            // A failure leaves an empty list rather than null, so the results branch stays on
            // screen, and the "Nothing found" line is held back because `problem` is set.
            results = emptyList()
            problem = "Search failed: no connection?"
        }
        // Only reached when a run finishes or fails; a cancelled run leaves `searching` to
        // whichever run replaced it.
        searching = false
    }

    // When nothing is kept yet, focus the field so the keyboard comes up.
    LaunchedEffect(Unit) {
        // This runs once, on first composition, against the settings value collected at that
        // moment; `runCatching` keeps a failed focus request from breaking the screen.
        if (settings.places.isEmpty()) runCatching { requester.requestFocus() }
    }

    // Sets the spinner and clears old messages, then finishes in the composition's scope; a fix
    // selects the place and closes the screen, and no fix leaves an error line.
    fun locate() {
        locating = true
        problem = null
        scope.launch {
            val place = herePlace(ctx)
            locating = false
            if (place == null) {
                problem = "Could not get the location. Is location turned on?"
            } else {
                g.settings.select(place)
                onDone()
            }
        }
    }

    // The callback runs after the system permission dialog; on a grant it goes straight on to
    // `locate()`.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            locate()
        } else problem = "Without the location permission, search for the place by name."
    }

    // Ask for the permission only when it is not granted yet.
    val onLocate = {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        ) locate()
        else launcher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    // The inset and IME paddings keep the field and list clear of the system bars and shrink the
    // list above the keyboard.
    Column(
        Modifier.fillMaxSize().background(c.bg)
            .statusBarsPadding().navigationBarsPadding().imePadding(),
    ) {
        if (topBar) {
            TopBar(title = "Places", onClose = onDone)
        } else {
            Text(
                "Choose a place",
                style = appText(20.sp, FontWeight.SemiBold, color = c.textStrong),
                modifier = Modifier.padding(start = 20.dp, top = 20.dp, bottom = 8.dp),
            )
        }

        // A question field, not a button that opens a screen: the answer
        // stands under it the moment the letters stop coming.
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                .fillMaxWidth().height(48.dp)
                .clip(RoundedCornerShape(24.dp)).background(c.dockField)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(AppIcons.search, null, Modifier.size(20.dp), c.muted)
            // The hint is drawn first and only while the query is empty, so the field lies over it
            // and the hint goes at the first letter.
            Box(Modifier.weight(1f).padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) {
                if (query.isEmpty()) {
                    Text("Town, village, mountain…",
                        style = appText(16.sp, color = c.muted))
                }
                // `ImeAction.Search` only sets the key's label; no keyboard actions are given, so
                // searching is started only by the query effect.
                BasicTextField(
                    value = query, onValueChange = { query = it },
                    singleLine = true,
                    textStyle = appText(16.sp, color = c.text),
                    cursorBrush = SolidColor(c.accent),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                        imeAction = ImeAction.Search,
                    ),
                    modifier = Modifier.fillMaxWidth().focusRequester(requester),
                )
            }
            // The spinner takes the place of the clear button while a search waits or runs.
            if (searching) {
                CircularProgressIndicator(
                    Modifier.size(18.dp), color = c.muted, strokeWidth = 2.dp,
                )
            } else if (query.isNotEmpty()) {
                // Clearing sets the query to empty, which reruns the effect and brings back the
                // kept places.
                AppIconButton(AppIcons.close, "Clear", { query = "" }, size = 36.dp, tint = c.muted)
            }
        }

        problem?.let {
            Text(
                it, style = appText(13.sp, color = c.error),
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
            )
        }

        LazyColumn(Modifier.fillMaxSize()) {
            // Copied to a local value so the delegated state can be smart-cast to non-null below.
            val found = results
            if (found != null) {
                // Shown only for a finished, successful search with no hits; a failed search shows
                // its message instead.
                if (found.isEmpty() && !searching && problem == null) {
                    item {
                        Text(
                            "Nothing found by that name.", style = appText(13.sp, color = c.muted),
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                        )
                    }
                }
                // Lazy list keys must be unique, so each result needs its own id; the "r" prefix
                // marks keys of search rows.
                items(found, key = { "r${it.id}" }) { place ->
                    val starred = settings.starred.any { it.id == place.id }
                    PlaceRow(
                        AppIcons.mapPin, place.name, describe(place),
                        active = settings.place?.id == place.id,
                        onClick = selectSearchPlaceAction(g, place, onDone),
                        starred = starred,
                        onStar = { g.settings.star(place, !starred) },
                    )
                }
            } else {
                item {
                    // This is the stored place with the fixed id "here" that `herePlace` builds;
                    // its subtitle is empty until one has been kept.
                    val here = settings.places.firstOrNull { it.id == "here" }
                    PlaceRow(
                        AppIcons.locate, "My location", here?.let(::describe).orEmpty(),
                        active = settings.place?.id == "here",
                        onClick = onLocate,
                        loading = locating,
                    )
                }
                val kept = settings.starred
                val top = settings.topSearches
                items(kept, key = { it.id }) { place ->
                    PlaceRow(
                        AppIcons.mapPin, place.name, describe(place),
                        active = settings.place?.id == place.id,
                        onClick = {
                            g.settings.select(place)
                            onDone()
                        },
                        onLongClick = { removing = place },
                    )
                }
                if (kept.isEmpty()) {
                    item {
                        Text(
                            "No starred places yet.", style = appText(13.sp, color = c.muted),
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                        )
                    }
                }
                if (top.isNotEmpty()) {
                    item {
                        Text(
                            "Often searched", style = appText(13.sp, color = c.muted),
                            modifier = Modifier.padding(start = 20.dp, top = 16.dp, bottom = 4.dp),
                        )
                    }
                }
                items(top, key = { it.id }) { place ->
                    PlaceRow(
                        AppIcons.mapPin, place.name, describe(place),
                        active = settings.place?.id == place.id,
                        onClick = {
                            g.settings.select(place)
                            onDone()
                        },
                        onLongClick = { removing = place },
                    )
                }
            }
        }

        // The sheet opens when a starred or often searched row is held; dismissing it only clears
        // `removing`.
        removing?.let { place ->
            AppSheet(onDismiss = { removing = null }) {
                SheetTitle(place.name)
                Text(
                    describe(place), style = appText(13.sp, color = c.muted),
                    modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
                )
                // Icon and label follow the `starred` flag of the held object itself: when it is
                // true, the row offers "Remove the star".
                SheetRow(
                    if (place.starred) AppIcons.star else AppIcons.starFilled,
                    if (place.starred) "Remove the star" else "Star",
                ) {
                    // Toggles the star, then closes the sheet so it does not show stale state.
                    g.settings.star(place, !place.starred)
                    removing = null
                }
                SheetRow(
                    AppIcons.trash, "Remove, with what is kept for it",
                ) {
                    // The place is removed from settings, then its forecasts and observations are
                    // forgotten, and only then does the sheet close.
                    g.settings.remove(place)
                    g.forecasts.forget(place)
                    g.observations.forget(place)
                    removing = null
                }
            }
        }
    }
}

/** Region and elevation of a place, joined with a dot. */
internal fun describe(p: Place): String =
    listOfNotNull(
        p.region.takeIf(String::isNotEmpty),
        p.elevation?.let { "${it.roundToInt()} m" },
    ).joinToString(" · ")

/**
 * One row of the list: tap, optional hold, and on the right a spinner, a star
 * button or a check for the place that is shown.
 */
@Composable
internal fun PlaceRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    active: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    loading: Boolean = false,
    starred: Boolean? = null,
    onStar: () -> Unit = {},
) {
    val c = LocalAppColors.current
    // With a star button, the end padding is 8 dp instead of 20 dp and the vertical padding is 6
    // dp instead of 12 dp, since the button brings its own touch area.
    Row(
        Modifier.fillMaxWidth()
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .padding(start = 20.dp, end = if (starred != null) 8.dp else 20.dp)
            .padding(vertical = if (starred != null) 6.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and title turn to the accent colour for the place now shown.
        Icon(icon, null, Modifier.size(22.dp), if (active) c.accent else c.iconSoft)
        Column(Modifier.weight(1f).padding(start = 16.dp)) {
            Text(
                title,
                style = appText(16.sp, FontWeight.Medium, if (active) c.accent else c.text),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The second line is skipped when the subtitle is empty, as `describe` returns for a
            // place with a blank region and no elevation.
            if (subtitle.isNotEmpty()) {
                Text(
                    subtitle,
                    style = appText(13.sp, color = c.muted, tabular = true),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The right side shows the spinner first, then the star button, then the check. A result
        // row that is also the active place therefore shows its star, not the check, and only its
        // title colour marks it.
        if (loading) {
            CircularProgressIndicator(
                Modifier.size(18.dp), color = c.muted, strokeWidth = 2.dp,
            )
        } else if (starred != null) {
            AppIconButton(
                if (starred) AppIcons.starFilled else AppIcons.star,
                if (starred) "Remove the star" else "Star",
                onStar,
                tint = if (starred) c.accent else c.muted,
            )
        } else if (active) {
            Icon(AppIcons.check, "Shown", Modifier.size(20.dp), c.accent)
        }
    }
}

/**
 * The device location as a place, named by the geocoder when it can be.
 * Null without a fix.
 */
suspend fun herePlace(ctx: Context): Place? {
    // Without a fix, this returns null at once and no geocoder lookup is made.
    val loc = deviceLocation(ctx) ?: return null
    // `getFromLocation` blocks, so it runs on the IO dispatcher. Any failure there, or no address,
    // gives null, and the place is then named by the fallbacks below.
    val found = withContext(Dispatchers.IO) {
        try {
            Geocoder(ctx, Locale.getDefault())
                .getFromLocation(loc.latitude, loc.longitude, 1)
                ?.firstOrNull()
        } catch (e: Throwable) {
            null
        }
    }
    val coords = coordinates(loc.latitude, loc.longitude)
    // The name falls back from locality to sub-admin area to the fixed "My location" text.
    val name = found?.locality ?: found?.subAdminArea ?: "My location"
    // The region joins the admin area and the coordinates with a dot; without a geocoder hit, it
    // holds the coordinates alone.
    val region = listOfNotNull(found?.adminArea, coords).joinToString(" · ")
    // The fixed id "here" is the id the "My location" row looks up in the kept places.
    return Place("here", name, region, loc.latitude, loc.longitude, here = true)
}

/**
 * A fix from the device: a last known one younger than ten minutes, else the
 * first fresh one within ten seconds, else the older one. Null without the
 * coarse location permission.
 */
@SuppressLint("MissingPermission")
suspend fun deviceLocation(ctx: Context): Location? {
    // Without the coarse permission, it returns null before touching the location service, which
    // is why the lint warning is suppressed above.
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
        != PackageManager.PERMISSION_GRANTED
    ) return null
    val manager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Providers in this order first, any other after them.
    val order = listOf(LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
    // Only enabled providers are listed; if that call fails, the empty list means no last fix and
    // no listeners, so the result is null after the timeout.
    val all = runCatching { manager.getProviders(true) }.getOrDefault(emptyList())
    // Unlisted providers rank 9, after the three known ones, and `sortedBy` keeps their own order.
    // For example, [gps, passive, network] ranks 2, 9, 1 and sorts to network, gps, passive.
    val ranked = all.sortedBy { order.indexOf(it).let { i -> if (i < 0) 9 else i } }
    // Of the last fixes from all providers, the newest by time is kept; providers that throw or
    // have none are skipped.
    val known = ranked.mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }.maxByOrNull { it.time }
    // Ten minutes is 600,000 ms; a fix younger than that is returned without listening.
    if (known != null && System.currentTimeMillis() - known.time < 10 * 60_000L) return known
    // Listen to all providers and take the first fix that comes.
    return withTimeoutOrNull(10_000) {
        // If no fresh fix arrives within 10,000 ms, the timeout gives null and the elvis below
        // returns the older known fix, itself null if there was none.
        channelFlow {
            // The listener runs on the main looper and offers each fix to the flow without
            // suspending.
            val listener = LocationListener { trySend(it) }
            for (provider in ranked) {
                // Each request is wrapped on its own, so a provider that refuses updates does not
                // stop the others from being asked.
                runCatching { manager.requestLocationUpdates(provider, 0L, 0f, listener, ctx.mainLooper) }
            }
            // When `firstOrNull` takes the first fix, or the timeout cancels the wait, the flow
            // closes and this removes the listener from all providers.
            awaitClose { manager.removeUpdates(listener) }
        }.firstOrNull()
    } ?: known
}
