package com.sysalin.tv.aura

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay

/** Starts from the cached edition and resolves it once the page is active and remote motion is idle. */
@Composable
fun rememberEnglishEdition(item: AuraCatalog.Item?, resolve: Boolean = true): EnglishEdition? {
    val context = LocalContext.current
    val pageActive = LocalPageActive.current
    val cached = item?.let(EnglishEditions::cached)
    return produceState(cached, item?.type, item?.title, pageActive, resolve) {
        value = cached
        if (item == null || !pageActive || !resolve) return@produceState
        EnglishEditions.init(context)
        // A key change cancels this wait, so rapid item changes never reach fetch; only an item
        // held for 350 ms resolves.
        delay(350)
        RemoteMotion.awaitIdle()
        value = EnglishEditions.fetch(item)
    }.value
}
