/*
 * Adds remote-control options menus to title cards. remoteOptions turns a select-key press on a
 * focused element into either a click or, after a 600 ms hold, an options callback that carries
 * the opening key press. titleOptions sends that callback to LocalTitleMenu. When a
 * LocalTitleEnvironment is provided, TitleMenuHost stores the request in state and shows
 * TitleOptions, which builds play, details, favorite, history and watched choices from
 * AuraLibrary. publicTitleOptions keeps its own state and shows a sheet with only a details
 * choice.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Null means no host environment, so TitleMenuHost renders its content without any menu.
 */
internal val LocalTitleEnvironment = staticCompositionLocalOf<TitleMenuEnvironment?> { null }
internal val LocalOpeningSelect = staticCompositionLocalOf<OpeningSelectPolicy?> { null }
/**
 * Defaults to a no-op, so menu requests made outside a TitleMenuHost that has an environment are
 * dropped.
 */
internal val LocalTitleMenu = staticCompositionLocalOf<(TitleMenuRequest) -> Unit> { {} }

@Composable
internal fun TitleMenuHost(content: @Composable () -> Unit) {
    val env = LocalTitleEnvironment.current
    if (env == null) {
        content()
        return
    }
    // Holds the pending request. A non-null value draws the sheet after the content, and every
    // action below sets it back to null to dismiss it.
    val request = remember { mutableStateOf<TitleMenuRequest?>(null) }
    CompositionLocalProvider(LocalTitleMenu provides { request.value = it }) {
        content()
        request.value?.let { menuRequest ->
            val library = env.library
            TitleOptions(
                request = menuRequest,
                library = library,
                close = { request.value = null },
                details = {
                    request.value = null
                    env.details(menuRequest.item)
                },
                play = {
                    request.value = null
                    env.play(menuRequest.item)
                },
            )
        }
    }
}

@Composable
internal fun Modifier.titleOptions(item: AuraCatalog.Item, click: () -> Unit): Modifier {
    // Other types get the modifier back unchanged, so they receive neither the click nor the hold
    // handling from here.
    val actionable = item.type in listOf("movies", "series", "episode")
    if (!actionable) return this

    val requestMenu = LocalTitleMenu.current
    // Keyed on the item and the requester, so a card bound to a new item builds requests for that
    // item.
    val menu = remember(requestMenu, item) { { opening: OpeningSelectPolicy ->
        requestMenu(TitleMenuRequest(item, opening))
    } }
    return remoteOptions(click, menu)
}

@Composable
internal fun Modifier.publicTitleOptions(title: String, details: () -> Unit): Modifier {
    // Keyed on title, so changing the title drops an open sheet.
    val opening = remember(title) { mutableStateOf<OpeningSelectPolicy?>(null) }
    opening.value?.let { event ->
        CompositionLocalProvider(LocalOpeningSelect provides event) {
            ChoiceSheet(
                title = title,
                items = listOf("details" to "Ver detalles"),
                close = { opening.value = null },
                choose = {
                    opening.value = null
                    details()
                },
            )
        }
    }
    // A short press runs details directly, while a hold stores the opening press and shows the
    // sheet.
    return remoteOptions(details) { opening.value = it }
}

// A short press of the select key clicks; holding it for 600 ms opens the options instead.
@Composable
internal fun Modifier.remoteOptions(click: () -> Unit, options: (OpeningSelectPolicy) -> Unit): Modifier {
    val scope = rememberCoroutineScope()
    // rememberUpdatedState lets a pending hold coroutine and the key handler call the latest
    // lambdas without restarting.
    val currentOptions = rememberUpdatedState(options)
    val currentClick = rememberUpdatedState(click)
    // The pending hold timer, cancelled on key up or on focus loss.
    val holdTask = remember { mutableStateOf<Job?>(null) }
    val gesture = remember { TitlePressPolicy() }
    return onFocusChanged { focus ->
        if (!focus.isFocused) {
            holdTask.value?.cancel()
            gesture.cancel()
        }
    }.onPreviewKeyEvent { event ->
        when {
            // Other keys return false, so navigation keys pass through to focus handling.
            event.key != Key.DirectionCenter && event.key != Key.Enter && event.key != Key.NumPadEnter -> false
            event.type == KeyEventType.KeyDown -> {
                // Auto-repeat downs (repeatCount > 0) start no new timer, but they are still
                // consumed below.
                if (event.nativeKeyEvent.repeatCount == 0 && gesture.press()) {
                    // The key code and down time of this press are captured and handed to the
                    // options callback.
                    val opening = OpeningSelectPolicy(event.nativeKeyEvent.keyCode, event.nativeKeyEvent.downTime)
                    holdTask.value = scope.launch {
                        delay(600)
                        // Options open only if the gesture still reports a hold after 600 ms, and
                        // the gesture is cancelled before they are shown.
                        if (gesture.hold()) {
                            gesture.cancel()
                            currentOptions.value(opening)
                        }
                    }
                }
                true
            }
            event.type == KeyEventType.KeyUp -> {
                // The timer is cancelled whatever the outcome, and the click runs only when
                // release() reports a committed press.
                val committed = gesture.release()
                holdTask.value?.cancel()
                if (committed) currentClick.value()
                true
            }
            else -> false
        }
    }
}

@Composable
internal fun TitleOptions(
    request: TitleMenuRequest,
    library: AuraLibrary,
    close: () -> Unit,
    details: () -> Unit,
    play: () -> Unit,
) {
    val item = request.item
    val items = buildList {
        // A stored position of 120 gives "Continuar viendo", while 0 gives "Reproducir".
        add("play" to if (library.position(item) > 0) "Continuar viendo" else "Reproducir")
        add("details" to "Ver detalles")
        add("favorite" to if (library.favorite(item)) "Quitar de Favoritos" else "Añadir a Favoritos")
        // The remove entry appears only when history holds an entry with the same id and type.
        if (library.list("history").any { it.id == item.id && it.type == item.type }) {
            add("remove" to "Quitar de Continuar viendo")
        }
        add("watched" to if (library.watched(item)) "Marcar como no visto" else "Marcar como visto")
    }
    CompositionLocalProvider(LocalOpeningSelect provides request.opening) {
        // Favorite, watched and remove change the library and then close here. Play and details
        // leave closing to the caller's lambdas, which in TitleMenuHost clear the request.
        val choose = remember(play, details, library, item, close) { { value: String ->
            when (value) {
                "play" -> play()
                "details" -> details()
                "favorite" -> {
                    library.toggle(item)
                    close()
                }

                "watched" -> {
                    // Flips the current state, so a watched title is marked unwatched and vice
                    // versa.
                    library.markWatched(item, !library.watched(item))
                    close()
                }

                "remove" -> {
                    library.clearPosition(item)
                    close()
                }
            }
        } }
        ChoiceSheet(item.title, items, close, choose)
    }
}
