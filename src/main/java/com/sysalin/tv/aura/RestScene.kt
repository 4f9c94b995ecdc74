package com.sysalin.tv.aura

import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil3.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject

/** How long the remote stays idle before the rest scene opens. */
internal const val REST_AFTER_MS = 5 * 60_000L

/** The rest scene's showcase: the day's matches with their scores, then titles with their art. */
object RestShowcaseSlides {
    /** Score of a slide or agenda row: "vs" before the match or while a score is missing (as ArenaLiveLabels.score). */
    fun score(state: String, homeScore: String, awayScore: String, fresh: Boolean): String =
        ArenaLiveLabels.score(state, homeScore, awayScore)
}

/**
 * "Pantalla de descanso": opens when the remote has been idle for [REST_AFTER_MS] while nothing
 * plays full screen. It shows the clock over slides of today's matches (with the scoreboards of
 * the day) and of the account's titles. It holds a trailer session so previews below pause, keeps
 * the screen on while something plays, and swallows the key that wakes it.
 */
@Composable
internal fun RestScene(activity: AuraActivity, engine: AuraEngine, full: Boolean, library: AuraLibrary) {
    val visible = remember { mutableStateOf(false) }
    LaunchedEffect(activity.lastInput, full) {
        visible.value = false
        if (full) return@LaunchedEffect
        delay(REST_AFTER_MS)
        visible.value = true
    }
    if (!visible.value) return
    val owner = remember { Any() }
    DisposableEffect(owner) {
        TrailerSessions.claim(owner)
        RestScreenOwnerRelease(owner)
    }
    DisposableEffect(activity) {
        activity.wakeRest = { visible.value = false; true }
        RestScreenWakeReset(activity)
    }
    // The screen stays on while the scene shows over something playing; the flag goes with the scene.
    val activePlayback = engine.current != null
    val shown = remember { mutableStateOf(true) }
    DisposableEffect(activePlayback) {
        if (activePlayback) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        RestScreenWindowFlagDisposer(activity, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, shown, activePlayback)
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) visible.value = false }
        lifecycle.addObserver(observer)
        RestScreenObserverRemoval(lifecycle, observer)
    }

    val context = LocalContext.current
    val slides = produceState(emptyList<JSONObject>()) {
        val fresh = freshSnapshots(Semaphore(3), context)
        val agendas = fresh.ifEmpty { ArenaData.days().mapNotNull { readCachedSnapshot(context, it, "") } }
        val titles = (library.list("recent") + library.list("favorites")).filter { it.type != "live" && it.art.isNotBlank() }
            .distinctBy { it.id }.take(8).map { JSONObject().put("_kind", "title").put("_title", it.title).put("_image", it.art) }
        val cover = SportsData.cover()?.let { listOf(JSONObject().put("_kind", "title").put("_title", it.headline).put("_image", it.image)) }
        value = eventRows(agendas, ArenaData.today()) + cover.orEmpty() + titles
    }.value
    val scores = produceState(emptyList<SportsEvent>()) { value = SportsData.highlights() }.value
    val index = remember { mutableIntStateOf(0) }
    LaunchedEffect(slides.size) { while (slides.size > 1) { delay(8_000); index.intValue = (index.intValue + 1) % slides.size } }
    val clock = produceState(Date()) { while (true) { value = Date(); delay(1_000) } }.value

    Box(Modifier.fillMaxSize().background(Ink)) {
        val slide = slides.getOrNull(index.intValue % slides.size.coerceAtLeast(1))
        slide?.optString("_image")?.takeIf { it.isNotBlank() }?.let { AsyncImage(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = .55f)))
        Column(Modifier.align(Alignment.TopEnd).padding(32.dp), horizontalAlignment = Alignment.End) {
            Txt(SimpleDateFormat("HH:mm", Locale.getDefault()).format(clock), 44, bold = true)
            Txt(SimpleDateFormat("EEEE d 'de' MMMM", Locale("es")).format(clock), 14, Muted)
        }
        Column(Modifier.align(Alignment.BottomStart).padding(32.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (slide?.optString("_kind") == "event") {
                Txt("${slide.optString("_league")} · ${slide.optString("_time")}", 13, Gold)
                Txt("${slide.optString("_home")}  ${slide.optString("_score")}  ${slide.optString("_away")}", 30, bold = true)
                Txt(slide.optString("_label"), 13, Muted)
            } else if (slide != null) {
                Txt(slide.optString("_title"), 30, bold = true)
            }
            val card = SportsMatchItem(scores) {}
            AuraLazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { items(scores.size) { card(this, it) } }
            Txt("Pulsa cualquier botón para volver", 12, Muted)
        }
    }
}
