/*
 * Chooses backdrop artwork for live-TV category keys. LiveBackdrop crossfades between keys, and
 * CategoryArtwork draws each one. Every key first gets a bundled fallback drawable. Stadium keys,
 * and country keys with no bundled art, then look up a remote photo through BackgroundCatalog off
 * the main thread. That photo loads over the fallback and gets a dark tint. leagueLogo is separate
 * and maps league keys to logo drawables.
 */
package com.sysalin.tv.aura

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import coil3.compose.AsyncImage
import coil3.network.NetworkHeaders
import coil3.network.httpHeaders
import coil3.request.ImageRequest
import coil3.request.crossfade
import com.sysalin.tv.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun leagueLogo(key: String): Int? = when (key) {
    "@league:WNBA" -> R.drawable.wp_league_wnba
    "@league:MLB" -> R.drawable.wp_league_mlb
    "@league:MLS" -> R.drawable.wp_league_mls
    "@league:NBA" -> R.drawable.wp_league_nba
    "@league:NFL" -> R.drawable.wp_league_nfl
    "@league:NHL" -> R.drawable.wp_league_nhl
    else -> null
}

@Composable
fun LiveBackdrop(key: String, modifier: Modifier = Modifier, ) {
    // When key changes, the old and new artwork are both composed while one fades out and the
    // other fades in over 200 ms.
    Crossfade(
        targetState = key,
        modifier = modifier,
        animationSpec = tween(200),
        label = "live-category-background",
    ) {
        // it is the key of the slot being drawn, which during a transition may be the outgoing key
        // rather than the current one.
        CategoryArtwork(it)
    }
}
@Composable
fun CategoryArtwork(category: String, modifier: Modifier = Modifier) {
    val base = if (category.startsWith("stadium_")) "country_${category.removePrefix("stadium_")}" else category
    // Every stadium key falls back to the generic stadium art. Other keys must match exactly, and
    // anything unlisted, e.g. "country_fr", gets the entertainment art.
    val fallback = if (category.startsWith("stadium_")) R.drawable.aura_stadium else when (base) {
        "sports" -> R.drawable.aura_stadium
        "sport_basketball" -> R.drawable.aura_sport_basketball
        "sport_football" -> R.drawable.aura_sport_football
        "sport_tennis" -> R.drawable.aura_sport_tennis
        "sport_baseball" -> R.drawable.aura_sport_baseball
        "sport_rugby" -> R.drawable.aura_sport_rugby
        "sport_hockey" -> R.drawable.aura_sport_hockey
        "sport_volleyball" -> R.drawable.aura_sport_volleyball
        "sport_cricket" -> R.drawable.aura_sport_cricket
        "sport_motor" -> R.drawable.aura_sport_motor
        "sport_golf" -> R.drawable.aura_sport_golf
        "sport_fighting" -> R.drawable.aura_sport_fighting
        "cinema" -> R.drawable.aura_live_cinema
        "news" -> R.drawable.aura_live_news
        "kids" -> R.drawable.aura_live_kids
        "music" -> R.drawable.aura_live_music
        "local" -> R.drawable.aura_live_local
        "documentary" -> R.drawable.aura_fjord
        "@league:WNBA" -> R.drawable.wp_arena_wnba
        "@league:NBA" -> R.drawable.wp_arena_nba
        "@league:MLB" -> R.drawable.wp_arena_mlb
        "@league:NHL" -> R.drawable.wp_arena_nhl
        "@league:NFL" -> R.drawable.wp_arena_nfl
        "@league:MLS" -> R.drawable.wp_arena_mls
        "country_us" -> R.drawable.aura_country_us
        "country_mx" -> R.drawable.aura_country_mx
        "country_es" -> R.drawable.aura_country_es
        "country_do" -> R.drawable.aura_country_do
        "country_pr" -> R.drawable.aura_country_pr
        "country_ve" -> R.drawable.aura_country_ve
        "country_co" -> R.drawable.aura_country_co
        "country_ar" -> R.drawable.aura_country_ar
        "country_cl" -> R.drawable.aura_country_cl
        "country_pe" -> R.drawable.aura_country_pe
        "country_br" -> R.drawable.aura_country_br
        "country_ec" -> R.drawable.aura_country_ec
        "country_uy" -> R.drawable.aura_country_uy
        else -> R.drawable.aura_live_entertainment
    }
    // Stadiums and countries without a bundled drawable get a remote photo over the fallback
    val usesRemotePhoto = category.startsWith("stadium_") || (category.startsWith("country_") && category.removePrefix("country_") !in setOf("us", "es", "mx", "co", "ar", "cl", "pe", "br", "ec", "uy", "do", "pr", "ve"))
    // Categories with bundled art are drawn straight from resources, with no lookup and no tint.
    if (!usesRemotePhoto) { Image(painterResource(fallback), null, modifier, contentScale = ContentScale.Crop, ); return }
    val context = LocalContext.current
    // The state starts as null and the lookup restarts whenever category changes. A null value
    // means either still loading or no photo found.
    val photo = produceState<CountryPhoto?>(null, category) { value = withContext(Dispatchers.IO) { BackgroundCatalog.lookup(context, category) } }.value
    // In both null cases the fallback is shown untinted, so the tint appears only once a photo is
    // known.
    if (photo == null) { Image(painterResource(fallback), null, modifier, contentScale = ContentScale.Crop, ); return }
    // Keyed on the URL so recomposition reuses the request. The image is sized to 960x540, and
    // Coil's crossfade is off because the placeholder is already the same fallback art.
    val imageRequest = remember(photo.url) { ImageRequest.Builder(context).data(photo.url).httpHeaders(NetworkHeaders.Builder().set("User-Agent", "AURA-Player/0.87 (country and stadium backgrounds)").build()).size(960, 540).crossfade(false).build() }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // The fallback serves as both placeholder and error image. "stadium_ar" is aligned to the
        // start edge, so the crop trims its right side, while every other photo is centred.
        AsyncImage(imageRequest, photo.article, Modifier.fillMaxSize(), placeholder = painterResource(fallback), error = painterResource(fallback), alignment = if (category == "stadium_ar") Alignment.CenterStart else Alignment.Center, contentScale = ContentScale.Crop, )
        // Drawn after the photo so it sits on top: a navy tint at 57% alpha for stadiums and 18%
        // for countries.
        Box(Modifier.fillMaxSize().background(Color(0xFF061224).copy(alpha = if (category.startsWith("stadium_")) .57f else .18f)))
    }
}
