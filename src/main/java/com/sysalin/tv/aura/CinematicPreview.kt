/*
 * Shows a title's artwork on a TV screen. TitleArtwork picks a logo URL from a per-item lookup or
 * from the title's JSON data and draws it with Coil, keeping the text title visible until the
 * image loads. AuraCard is a fixed-size rounded tile that grows and tints when focused and tells
 * its caller when it gains focus.
 */
package com.sysalin.tv.aura

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import org.json.JSONObject

@Composable
fun TitleArtwork(
    data: JSONObject?,
    title: String,
    size: Int,
    modifier: Modifier = Modifier,
    item: AuraCatalog.Item? = null,
    logoRepo: AuraRepository? = null
) {
    val context = LocalContext.current
    // Starts from SeriesArtwork.cached(item) so a known logo can appear on first composition. It
    // is keyed on repo, type and id, so a different item starts over.
    var seriesLogo by remember(logoRepo, item?.type, item?.id) { mutableStateOf(SeriesArtwork.cached(item)) }
    LaunchedEffect(logoRepo, item?.type, item?.id) {
        // Only types exactly "series" or "movies" are looked up. Other items keep the cached
        // value.
        if (item == null || item.type != "series" && item.type != "movies") return@LaunchedEffect
        // The catalog is asked through logoRepo only when SeriesArtwork.logo returns blank. With
        // no repository, the blank stays and the JSON logo is used instead.
        seriesLogo = SeriesArtwork.logo(context, item); if (seriesLogo.isBlank() && logoRepo != null) seriesLogo = SeriesArtwork.catalogLogo(context, item, logoRepo)
    }
    // failed and loaded are keyed on logo, so a new URL gets a fresh attempt rather than
    // inheriting an earlier error or success.
    val logo = seriesLogo.ifBlank { MediaBranding.logo(data) }; var failed by remember(logo) { mutableStateOf(false) }; var loaded by remember(logo) { mutableStateOf(false) }
    Box(modifier, contentAlignment = Alignment.CenterStart) {
        if (logo.isNotBlank() && !failed) {
            val request = remember(logo) { SeriesArtwork.request(context, logo) }
            // Once onError sets failed, the image leaves composition and only the text remains.
            AsyncImage(request, title, imageLoader = PosterImages.loader(context), modifier = Modifier.fillMaxSize(), onSuccess = { loaded = true }, onError = { failed = true }, contentScale = ContentScale.Fit, alignment = Alignment.CenterStart)
        }
        // The title text stays visible until the logo has loaded, or when there is no usable logo.
        if (logo.isBlank() || failed || !loaded) Txt(MediaBranding.title(data, title), size, bold = true, maxLines = 2)
    }
}

@Composable
private fun AuraCard(
    label: String,
    count: String,
    modifier: Modifier = Modifier,
    onFocus: () -> Unit = {}
) {
    // focused is local state fed by onFocusChanged below.
    val shape = RoundedCornerShape(24.dp); var focused by remember { mutableStateOf(false) }; val scale by animateFloatAsState(if (focused) 1.08f else 1f, label = "card scale")
    // scale comes before clip, so the clipped, tinted background grows with the card. onFocus
    // fires only when focus is gained.
    Box(
        modifier
            .width(210.dp)
            .height(118.dp)
            .scale(scale)
            .clip(shape)
            .background(if (focused) BrandRed.copy(.55f) else SoftPanel, shape)
            .onFocusChanged { focused = it.isFocused; if (it.isFocused) onFocus() },
        contentAlignment = Alignment.CenterStart
    ) { Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { Txt(label, 24, bold = true, maxLines = 2); Txt(count, 17, color = if (focused) TextPrimary.copy(.75f) else TextMuted, maxLines = 1) } }
}
