/*
 * Draws a seek overlay for a player: title branding at the top, and at the bottom a row of five
 * scene thumbnails around the seek position, the elapsed time and a progress bar. A background
 * effect opens the stream with MediaMetadataRetriever and fills a Compose state map whose keys are
 * 30-second-aligned millisecond timestamps. The thumbnail row reads that map by the same keys, so
 * new frames appear as soon as they are stored. The effect follows the latest snapped position
 * through a conflated snapshot flow, so extraction keeps moving to the scene the user is on. Every
 * retriever call, its release included, runs on one single-threaded IO lane.
 */
package com.sysalin.tv.aura

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.conflate
import java.util.concurrent.CancellationException

/**
 * Scene spacing in milliseconds: positions are rounded down to multiples of it, so 95_000 becomes
 * 90_000, and the thumbnails sit 30 seconds apart.
 */
private const val sceneInterval = 30_000L
// Single IO lane so the retriever is only ever used from one thread at a time.
private val frameLane = Dispatchers.IO.limitedParallelism(1)

@Composable
internal fun SeekSceneStrip(
    repo: AuraRepository,
    item: AuraCatalog.Item,
    source: String?,
    position: Long,
    player: Player?,
    episodeNumber: Int?,
) {
    // Frames are cleared only when the source changes, so a restart of the effect for a new
    // duration keeps frames already extracted.
    val frames = remember(source) { mutableStateMapOf<Long, Bitmap>() }
    // Polls the player every 800 ms for its snapped position and its duration. While there is no
    // player this stays at 0 to 0, and that zero duration keeps the extraction effect from
    // starting.
    val timeline by produceState(0L to 0L, player, source) {
        if (player == null) return@produceState
        while (true) {
            value = (player.currentPosition / sceneInterval * sceneInterval) to player.duration
            delay(800)
        }
    }
    val duration = timeline.second
    // A non-negative seek position is snapped and used; otherwise the polled player position is
    // used.
    val snappedPosition = if (position >= 0L) position / sceneInterval * sceneInterval else timeline.first
    // Lets the long-running effect read the newest snapped position without being restarted on
    // every change.
    val latestState = rememberUpdatedState(snappedPosition)
    // Last valid timestamp. With duration 120_000, end is 119_999, so a 120_000 tile is neither
    // extracted nor labelled.
    val end = (duration - 1).coerceAtLeast(0L)
    LaunchedEffect(source, duration) {
        if (source == null || duration <= 0L) return@LaunchedEffect
        val decoder = MediaMetadataRetriever()
        try {
            withContext(frameLane) {
                decoder.setDataSource(source, mapOf("User-Agent" to "VLC/3.0.20",
                    "Accept" to "*/*"))
            }
            var misses = 0
            // Conflation drops positions that arrive while a batch is running, so the next batch
            // starts from the latest one.
            snapshotFlow { latestState.value }
                .conflate()
                .collect { target ->
                    // Current scene first, then its neighbours outwards.
                    for (offset in listOf(0, -1, 1, -2, 2)) {
                        currentCoroutineContext().ensureActive()
                        // A newer position has arrived; stop extracting for the old one.
                        if (latestState.value != target) break
                        // For target 90_000 this visits 90_000, 60_000, 120_000, 30_000 and
                        // 150_000 in that order. Negative times, times past end and times already
                        // stored are skipped.
                        val timestamp = offset * sceneInterval + target
                        if (timestamp < 0L || timestamp > end || frames.containsKey(timestamp)) continue
                        // The retriever takes microseconds, hence the factor of 1_000.
                        // OPTION_CLOSEST_SYNC returns the nearest sync frame, not the exact
                        // instant.
                        val frame = withContext(frameLane) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                                decoder.getScaledFrameAtTime(
                                    timestamp * 1_000,
                                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                                    256,
                                    144,
                                )
                            else decoder.getFrameAtTime(
                                timestamp * 1_000,
                                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                            )?.let {
                                // On older releases the full frame is scaled to 256x144 here. The
                                // source is recycled only when createScaledBitmap returned a
                                // different object, because it can hand back the same bitmap.
                                val scaled = Bitmap.createScaledBitmap(it, 256, 144, true)
                                if (scaled !== it) it.recycle()
                                scaled
                            }
                        }
                        if (frame == null) {
                            // Three missing frames in a row end the extraction.
                            if (++misses >= 3) throw IllegalStateException("Frames unavailable")
                            continue
                        }
                        // Reset on success, so only consecutive misses count toward the limit.
                        misses = 0
                        // Keep at most 20 frames, evicting the one farthest from the current position.
                        if (frames.size >= 20)
                            // With 20 frames stored from 0 to 570_000 and the position at 300_000,
                            // the frame at 0 is dropped, since it is farthest away at 300_000 ms.
                            frames.keys.maxByOrNull { abs(it - latestState.value) }
                                ?.let(frames::remove)
                        frames[timestamp] = frame
                    }
                }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the effect stops normally. Any other exception, the
            // three-miss one included, ends extraction quietly and leaves the stored frames on
            // screen.
            throw cancelled
        } catch (_: Exception) {
        } finally {
            // NonCancellable lets the release run during cancellation, and frameLane keeps it from
            // overlapping another retriever call.
            withContext(NonCancellable + frameLane) {
                runCatching { decoder.release() }
            }
        }
    }
    // Nothing is drawn for a negative position, but the extraction effect above keeps running.
    if (position < 0L) return
    // Falls back to the item itself when target gives no result.
    val displayItem = TitleMetadataPolicy.target(item) ?: item
    Box(Modifier.fillMaxSize()
        .background(Brush.verticalGradient(listOf(Color.Black.copy(.42f),
        Color.Transparent, Color.Black.copy(.88f)))),
        contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.align(Alignment.TopStart)
                .padding(horizontal = 30.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Logo(75)
            TitleArtwork(
                null,
                displayItem.title,
                25,
                Modifier.width(250.dp).height(52.dp),
                displayItem,
                repo,
            )
            // Joins only the parts that are present with " · ". For example, season "2", episode 5
            // and title "Show · Pilot" shown under "Show" give "T2 · E5 · Pilot".
            if (item.type == "episode") {
                val season = item.season!!.takeIf { it.isNotBlank() }
                Txt(
                    listOfNotNull(season?.let { "T$it" }, episodeNumber?.let { "E$it" },
                        item.title.substringAfter(" · ").takeIf { it != displayItem.title })
                        .joinToString(" · "),
                    13,
                    maxLines = 1,
                )
            }
        }
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()
            .padding(horizontal = 26.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            // Five tile times centred on the current scene. For example, 90_000 gives 30_000,
            // 60_000, 90_000, 120_000 and 150_000.
            val times = (-2..2).map { snappedPosition + it * sceneInterval }
            if (snappedPosition >= 0L) Row(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Index 2 is the current scene: it gets a slightly larger weight and a white
                // border.
                times.forEachIndexed { index, time ->
                    Box(Modifier.weight(if (index == 2) 1.12f else 1f)
                        .aspectRatio(16f / 9f).clip(RoundedCornerShape(5.dp))
                        .background(Color.Black.copy(.45f))
                        .border(if (index == 2) 2.dp else 0.dp,
                            if (index == 2) Color.White else Color.Transparent,
                            RoundedCornerShape(5.dp)),
                        contentAlignment = Alignment.Center) {
                        val frame = frames[time]
                        if (frame != null) {
                            Image(frame.asImageBitmap(), null, Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop)
                        }
                        // A tile without a frame shows its time label only when that time lies
                        // within 0..end. Tiles outside that range stay plain dark boxes.
                        if (frame == null && time in 0..end) Txt(FilmPresentation.elapsed(time), 10,
                            modifier = Modifier.align(Alignment.BottomStart)
                                .background(Color.Black.copy(.7f))
                                .padding(horizontal = 4.dp)
                        )
                    }
                }
            }
            Txt(FilmPresentation.elapsed(position), 19, bold = true)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Txt("00:00", 11)
                // The divisor is at least 1, so a zero duration gives 0 rather than a division by
                // zero. For example, 30_000 of 120_000 gives 0.25, so the head sits a quarter of
                // the way along.
                val progress = (position.toFloat() / duration.coerceAtLeast(1L))
                    .coerceIn(0f, 1f)
                androidx.compose.foundation.Canvas(
                    Modifier.weight(1f).height(12.dp)
                ) {
                    val y = size.height / 2
                    val head = size.width * progress
                    // Draws the full grey track, then the yellow filled part up to the head, then
                    // a white knob at the head.
                    drawLine(Color.LightGray, Offset(0f, y), Offset(size.width, y), 3.dp.toPx())
                    drawLine(AuraYellow, Offset(0f, y), Offset(head, y), 3.dp.toPx())
                    drawCircle(Color.White, 5.dp.toPx(), Offset(head, y))
                }
                Txt(FilmPresentation.elapsed(duration), 11)
            }
        }
    }
}
