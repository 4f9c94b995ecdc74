/*
 * Compose helpers for discovery screens: a fixed-size TMDB logo, title artwork fetched per media
 * type and id, and a backdrop URL that appears after a short delay. The stateful helpers key their
 * state and effects on values read from the JSON row, so a different row restarts the work.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.sysalin.tv.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

@Composable
internal fun TmdbBadge(small: Boolean = false) {
    Image(
        painter = painterResource(R.drawable.tmdb_logo),
        contentDescription = "TMDB",
        modifier = Modifier.width(if (small) 52.dp else 88.dp).height(if (small) 16.dp else 24.dp),
        contentScale = ContentScale.Fit,
    )
}

@Composable
internal fun PublicTitleArtwork(row: JSONObject, modifier: Modifier = Modifier) {
    val type = row.optString("media_type")
    val id = row.optLong("id")
    // Keying on type and id resets artwork to null for a new title, so the previous title's art is
    // not shown while loading.
    val artwork = remember(type, id) { mutableStateOf<JSONObject?>(null) }
    LaunchedEffect(type, id) {
        try {
            artwork.value = TmdbMetadata.publicArtwork(row)
        } catch (e: CancellationException) {
            // Rethrowing lets the effect stop when its keys change or it leaves composition.
            throw e
        } catch (e: Exception) {
            // Artwork stays unset when the lookup fails.
        }
    }
    TitleArtwork(
        artwork.value,
        row.optString("original_title", row.optString("original_name", row.optString("title", row.optString("name")))),
        18,
        modifier,
    )
}

@Composable
internal fun discoveryBackdrop(row: JSONObject?): String {
    // Blank paths and the literal text "null" give an empty target.
    val target = row?.optString("backdrop_path")
        ?.takeIf { it.isNotBlank() && it != "null" }
        ?.let(FilmPresentation::image)
        ?.replace("/w1280/", "/w780/")
        .orEmpty()
    val displayed = remember { mutableStateOf("") }
    LaunchedEffect(target) {
        // Non-empty backdrops are shown after a short delay; clearing is immediate.
        if (target.isNotBlank()) delay(180)
        displayed.value = target
    }
    return displayed.value
}
