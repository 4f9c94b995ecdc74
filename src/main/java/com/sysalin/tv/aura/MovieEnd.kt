/*
 * Shows the end-of-title screen for movies and episodes: it asks for a rating, stores it in the
 * library, then loads up to 16 recommendations into a row of chips. The focused chip's backdrop is
 * shown, or its trailer after a 12 s countdown. MovieEndHost decides when the screen appears: once
 * the engine reports a finished movie, or while playback is past a credits marker that
 * creditMarker parses from cached presentation JSON. The vote drives picks, which merges several
 * sources; each slow or failing source only adds nothing. Focus is kept inside the screen and
 * re-requested whenever the vote or the list changes.
 */
package com.sysalin.tv.aura

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Background of a focused EndButton or recommendation chip; the label turns black on it.
 */
internal val highlight = Color(0xFFFFCA18)

/** The width of the engine's picture beside the pages (AuraRoot's mini player slot); the credits keep it until a vote. */
internal val homePreviewWidth = 320.dp

// Runs the block with a 9 s timeout; any failure other than cancellation yields null.
private suspend fun <T> available(block: suspend () -> T): T? =
    try {
        // withTimeoutOrNull returns null when the 9_000 ms limit passes, so a slow source counts
        // the same as a failed one.
        withTimeoutOrNull(9_000) { block() }
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancelling the calling effect, for example on a new vote or retry,
        // still stops the work.
        throw cancelled
    } catch (_: Exception) {
        null
    }

/**
 * Gathers candidates in priority order: genre matches, then vote-based picks, then the whole
 * catalog as filler. It keeps only the same type, drops the finished title and anything rated
 * "dislike", keeps the first copy of each id and stops at 16.
 */
private suspend fun picks(
    repo: AuraRepository,
    library: AuraLibrary,
    item: AuraCatalog.Item,
    vote: String
): List<AuraCatalog.Item> {
    // An episode is recommended against series, so its catalog type becomes "series".
    val type = if (item.type == "episode") "series" else item.type
    // The cached catalog is used when present; it is fetched only if empty, and a failed fetch
    // gives an empty list.
    val catalog = repo.cached(type).ifEmpty { available { repo.items(type) }.orEmpty() }
    val metadata = available { repo.presentation(item) }
    // Only the first genre id counts; a missing or non-positive value (optInt gives 0) yields null
    // and skips genre discovery.
    val genre = metadata?.optJSONObject("info")
        ?.optJSONArray("_genre_ids")
        ?.optInt(0)
        ?.takeIf { it > 0 }
        ?.toString()
    val genreMatch = genre?.let {
        available { repo.discovery.discover(type, DiscoverFilters(it)).items }
    }.orEmpty()
    // Candidate bases for a dislike: recent titles of the same type, other than this one.
    val history = library.list("recent").filter {
        it.type == type && it.id != item.id
    }
    // After a dislike, recommendations are based on a recently watched title the user rated well.
    val basis = if (vote == "dislike") {
        // With no well-rated recent title, basis is null and related stays empty.
        history.firstOrNull { library.option(ratingKey(it)) in listOf("love", "like") }
    } else {
        item
    }
    val related = basis?.let {
        available { repo.discovery.recommendations(it).items }
    }.orEmpty()
    // Titles from other categories, at most 120, add variety.
    val exploration = catalog.filter { it.category != item.category }.take(120)
    // For "like": three related titles, two exploration titles, the rest of related, then all
    // exploration; repeats are removed later. "love" inserts up to 80 same-category titles.
    // "dislike" and "skip" use related then exploration.
    val personalized = when (vote) {
        "like" -> related.take(3) + exploration.take(2) + related.drop(3) + exploration
        "love" -> related + catalog.filter { it.category == item.category }.take(80) + exploration
        else -> related + exploration
    }
    // Genre matches come first, so ten valid matches leave only six slots for the rest.
    return (genreMatch.asSequence() + personalized.asSequence() + catalog.asSequence())
        .filter { candidate ->
            candidate.type == type &&
                candidate.id != (if (item.type == "episode") item.seriesId else item.id) &&
                library.option(ratingKey(candidate)) != "dislike"
        }
        .distinctBy { it.id }
        .take(16)
        .toList()
}

/**
 * Movies use "vote:<id>"; other types add the type, so series 42 is stored as "vote:series:42".
 */
private fun ratingKey(item: AuraCatalog.Item) = if (item.type == "movies") {
    "vote:${item.id}"
} else {
    "vote:${item.type}:${item.id}"
}

/**
 * Tries the keys in this order and returns the first one that gives a positive, finite number of
 * milliseconds; a missing or non-numeric value moves on to the next key.
 */
private fun creditMarkerFrom(value: JSONObject?): Long? {
    value ?: return null
    listOf(
        "credits_start_ms",
        "credits_start_seconds",
        "credits_start",
        "end_credits_start"
    ).forEach { key ->
        val raw = value.optString(key).trim()
        // Accepts plain numbers or "m:s" / "h:m:s" timestamps.
        val seconds = if (":" in raw) {
            // A non-numeric part becomes NaN. In a later part it fails the range check; in the
            // first part it makes the total non-finite.
            val parts = raw.split(":").map { it.toDoubleOrNull() ?: Double.NaN }
            // Only the minutes and seconds parts must lie in [0, 60); the leading part is
            // unbounded.
            if (parts.size !in 2..3 || parts.drop(1).any { it !in 0.0..<60.0 }) {
                return@forEach
            }
            // "1:02:30" folds as ((1×60)+2)×60+30 = 3750 s, and "12:30" gives 750 s.
            parts.fold(0.0) { total, part -> total * 60.0 + part }
        } else {
            raw.toDoubleOrNull() ?: return@forEach
        }
        // Values under the "_ms" key are taken as milliseconds as they stand, so "5400000" there
        // and "5400" under "credits_start" both give 5,400,000 ms.
        val milliseconds = if (key.endsWith("_ms")) seconds else seconds * 1_000.0
        // Zero or negative values fall through to the next key.
        if (milliseconds.isFinite() && milliseconds > 0) return milliseconds.toLong()
    }
    return null
}

/**
 * For a non-episode, checks "info", then "movie_data", then the root object. For an episode, scans
 * every season array under "episodes" for the entry whose id matches.
 */
internal fun creditMarker(data: JSONObject, item: AuraCatalog.Item): Long? {
    if (item.type != "episode") {
        return creditMarkerFrom(data.optJSONObject("info"))
            ?: creditMarkerFrom(data.optJSONObject("movie_data"))
            ?: creditMarkerFrom(data)
    }
    val episodes = data.optJSONObject("episodes") ?: return null
    for (season in episodes.keys()) {
        val values = episodes.optJSONArray(season) ?: continue
        for (index in 0 until values.length()) {
            val episode = values.optJSONObject(index) ?: continue
            if (episode.optString("id") == item.id) {
                // The first matching episode decides, even when it has no marker.
                return creditMarkerFrom(episode.optJSONObject("info")) ?: creditMarkerFrom(episode)
            }
        }
    }
    return null
}

/**
 * MovieEnd over the full player: while the playing movie or episode is past its credits marker
 * (creditMarker of its cached details) the credits roll on in the corner, and it stays once the
 * engine has finished the title.
 */
@Composable
internal fun MovieEndHost(engine: AuraEngine, repo: AuraRepository, open: (AuraCatalog.Item) -> Unit) {
    // A finished movie takes precedence; otherwise only a playing movie or episode qualifies, and
    // anything else renders nothing.
    val item = engine.finishedMovie ?: engine.current?.takeIf { it.type in listOf("movies", "episode") } ?: return
    // Read only from the cached presentation, once per item id. If the details are not cached,
    // marker is null and the screen waits for the title to finish.
    val marker = remember(item.id) { repo.cachedPresentation(item)?.let { creditMarker(it, item) } }
    val rolling by produceState(false, item.id, marker) {
        // Polls the player every second; both the position and the marker are in milliseconds.
        while (marker != null) { value = (engine.player?.currentPosition ?: 0L) >= marker; delay(1_000) }
    }
    if (engine.finishedMovie == null && !rolling) return
    // rolling is true while the title still plays under the credits; next exists only when the
    // engine has a following episode.
    MovieEnd(repo, engine.library, item, open, item.type == "episode", engine.finishedMovie == null, engine.nextEpisode?.let { { engine.next() } }) { PlayerSurface(engine, false) }
}

/**
 * Rating row first; a vote loads picks, and focusing a chip makes it the selected title for the
 * backdrop, title art and trailer. All state resets with item id except the picks list and
 * selection.
 */
@Composable
internal fun MovieEnd(
    repo: AuraRepository,
    library: AuraLibrary,
    item: AuraCatalog.Item,
    open: (AuraCatalog.Item) -> Unit,
    episode: Boolean,
    rolling: Boolean,
    next: (() -> Unit)?,
    credits: @Composable () -> Unit
) {
    // null shows the rating row; "skip" also counts as a vote here, though it is not stored.
    var vote by remember(item.id) { mutableStateOf<String?>(null) }
    // Incrementing it reruns the picks effect with the same vote.
    var retry by remember { mutableIntStateOf(0) }
    // null means loading and empty means nothing was found; these show different controls below.
    var choices by remember { mutableStateOf<List<AuraCatalog.Item>?>(null) }
    var selected by remember { mutableStateOf(item) }
    // Identity token used to claim and release trailer playback for this screen.
    val trailerOwner = remember { Any() }
    DisposableEffect(trailerOwner) {
        TrailerSessions.claim(trailerOwner)
        onDispose { TrailerSessions.release(trailerOwner) }
    }
    // A new vote or retry cancels a running picks call and starts over.
    LaunchedEffect(vote, retry) {
        val value = vote ?: return@LaunchedEffect
        // Cleared first so the searching text shows while loading.
        choices = null
        val list = picks(repo, library, item, value)
        // Falls back to the finished title itself when there are no picks.
        selected = list.firstOrNull() ?: item
        choices = list
    }
    val initialFocus = remember { FocusRequester() }
    // The focus target changes with vote and choices (the searching text holds it while loading). Waiting one
    // frame lets a button attach; a LazyRow's first title comes with a later layout, so it is tried every 50 ms for 2 s.
    LaunchedEffect(vote, choices) {
        withFrameNanos { }
        // A requestFocus call that throws counts as a miss; after 40 tries the effect gives up.
        repeat(40) { if (runCatching { initialFocus.requestFocus(FocusDirection.Enter) }.getOrDefault(false)) return@LaunchedEffect; delay(50) }
    }
    // BACK and "Volver a la ficha" open the details: a movie's own, an episode's series (opening the episode would play it).
    val details = { if (episode) repo.cached("series").firstOrNull { it.id == item.seriesId } ?: AuraCatalog.Item(item.seriesId, item.title.substringBefore(" · "), item.art, "", item.category, "series", 0L) else item }
    BackHandler { open(details()) }
    val selectedItem = selected
    // Starts from the cached details and is reset whenever the selection changes.
    var meta by remember(selectedItem.id) {
        mutableStateOf<JSONObject?>(repo.cachedPresentation(selectedItem))
    }
    var seconds by remember(selectedItem.id) { mutableIntStateOf(12) }
    LaunchedEffect(selectedItem) {
        // Keeps the earlier value if the fetch fails or times out.
        meta = available { repo.presentation(selected) } ?: meta
    }
    // The trailer needs the title to have finished, a vote, a non-empty list, trailers in meta,
    // and auto_trailers left at its default "yes".
    val preview = !rolling && vote != null && !choices.isNullOrEmpty() &&
        MediaBranding.trailers(meta).isNotEmpty() && library.option("auto_trailers", "yes") == "yes"
    // Countdown before the trailer preview replaces the backdrop.
    LaunchedEffect(selectedItem.id, preview) {
        // Restarts at 12 for every new selection, so moving between chips delays the trailer
        // again.
        seconds = 12
        if (!preview) return@LaunchedEffect
        while (seconds > 0) {
            delay(1_000)
            seconds--
        }
    }
    // Focus stays on the end screen: a held key's repeats do not take it back to the player under it.
    Box(Modifier.fillMaxSize().background(Color.Black).focusProperties { onExit = { cancelFocusChange() } }.focusGroup()) {
        if (preview && seconds == 0) {
            TrailerPreview(
                meta,
                selectedItem.art,
                library,
                Modifier.fillMaxSize(),
                allowed = true,
                compact = true,
                owner = trailerOwner,
                fillContainer = true
            )
        } else {
            AsyncImage(
                model = FilmPresentation.backdrop(meta, selectedItem.art),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        }
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    listOf(Color.Transparent, Color.Black.copy(.25f), Color.Black.copy(.93f))
                )
            )
        )
        // The credits keep homePreviewWidth (320 dp) for a movie until a vote, then shrink to 170
        // dp; episodes always use 170 dp.
        Box(
            Modifier.align(Alignment.TopStart).padding(18.dp)
                .width(if (episode || vote != null) 170.dp else homePreviewWidth)
                .aspectRatio(16 / 9f)
        ) { credits() }
        Column(
            Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(30.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Logo(size = 92)
            TitleArtwork(
                meta,
                selectedItem.title,
                25,
                Modifier.width(270.dp).height(68.dp),
                selectedItem,
                repo
            )
            if (vote == null) {
                Txt(
                    if (episode) {
                        "¿Qué te pareció el episodio?"
                    } else {
                        "¿Qué te pareció la película?"
                    },
                    22,
                    bold = true
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(
                        "dislike" to "No me gustó",
                        "like" to "Me gustó",
                        "love" to "Me encantó",
                        "skip" to "Omitir"
                    ).forEach { (option, tag) ->
                        EndButton(
                            tag,
                            if (option == "like") Modifier.focusRequester(initialFocus) else Modifier
                        ) {
                            // Skip stores no rating but still moves on to the recommendations.
                            if (option != "skip") library.setOption(ratingKey(item), option)
                            vote = option
                        }
                    }
                }
            } else {
                if (preview && seconds > 0) {
                    Txt("Vista previa en $seconds s", 13)
                }
                next?.let { EndButton("Siguiente episodio") { it() } }
                Txt("Recomendado para ti", 21, bold = true)
                val options = choices
                when {
                    // The focusable loading text holds focus, so it cannot leave the screen before
                    // the list arrives.
                    options == null -> Txt("Buscando en tu catálogo…", 14, modifier = Modifier.focusRequester(initialFocus).focusable())
                    options.isEmpty() -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        EndButton("Volver a la ficha", Modifier.focusRequester(initialFocus)) {
                            open(details())
                        }
                        EndButton("Reintentar") { retry++ }
                    }
                    else -> LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Ids are unique after distinctBy, as LazyRow keys must be.
                        itemsIndexed(options, key = { _, movie -> movie.id }) { index, candidate ->
                            var focused by remember { mutableStateOf(false) }
                            Box(
                                (if (index == 0) Modifier.focusRequester(initialFocus) else Modifier)
                                    .onFocusChanged {
                                        focused = it.isFocused
                                        // Focus, not a click, changes the selection; a click opens
                                        // the title.
                                        if (it.isFocused) selected = candidate
                                    }
                                    .clip(RoundedCornerShape(9.dp))
                                    .background(if (focused) highlight else Color.DarkGray)
                                    .clickable { open(candidate) }
                                    .padding(horizontal = 12.dp, vertical = 8.dp)
                            ) {
                                Txt(candidate.title, 14, if (focused) Color.Black else Color.White, bold = true)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Focusable label button that draws its own highlight, styled like the recommendation chips.
 */
@Composable
private fun EndButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(9.dp))
            .background(if (focused) highlight else Color.DarkGray)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Txt(text, 14, if (focused) Color.Black else Color.White, bold = true)
    }
}
