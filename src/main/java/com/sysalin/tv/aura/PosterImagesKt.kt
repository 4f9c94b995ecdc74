@file:JvmName("PosterImagesKt")

package com.sysalin.tv.aura

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil3.compose.AsyncImage

/** Shows a poster, switching to [fallback] when [url] is blank or once loading it fails. */
@Composable
internal fun PosterImage(
    url: String?,
    description: String?,
    modifier: Modifier = Modifier,
    fallback: String? = null,
) {
    val context = LocalContext.current
    // Keyed on url and fallback, so a new url clears an earlier failure.
    val failed = remember(url, fallback) { mutableStateOf(false) }
    // After a failure the fallback is shown; with no fallback this is null.
    val current = if (failed.value || url.isNullOrBlank()) fallback else url
    // Rebuilt only when the context or the chosen source changes, so the flip to the fallback
    // starts a new request.
    val request = remember(context, current) { PosterImages.request(context, current.orEmpty()) }
    val loader = PosterImages.loader(context)
    AsyncImage(
        model = request,
        imageLoader = loader,
        contentDescription = description,
        // Any load error switches to the fallback.
        onError = { failed.value = true },
        contentScale = ContentScale.Crop,
        modifier = modifier,
    )
}
