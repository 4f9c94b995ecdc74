/*
 * Shared Compose building blocks for the app's screens. Two composition locals tell a subtree
 * whether its page is in front and whether trailers may start on their own, and WithoutPageFocus
 * makes dialog content read the first as true even when the page beneath is inactive. A
 * translucent glass modifier is reused by the text field, the sheets and the choice list. Image
 * helpers fall back to an emoji, a title or a second URL, and catalog posters show watch progress
 * and line up in shelves. FeatureSheet and ChoiceSheet wrap AuraDialog around a glass panel.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import com.sysalin.tv.R

// The small pieces that screens of every area share.

/** False while a page is not the one in front; lists and dialogs then leave the remote alone. */
val LocalPageActive = staticCompositionLocalOf { true }

/** Whether trailers may start on their own where the screen shows one. */
val LocalTrailerAllowed = staticCompositionLocalOf { true }

/** Dialog content is the page in front of its own window, whatever the page below it is doing. */
@Composable
fun WithoutPageFocus(content: @Composable () -> Unit) =
    CompositionLocalProvider(LocalPageActive provides true, content = content)

/** Translucent panel behind overlays. */
fun Modifier.glass(): Modifier =
    clip(Round).background(Panel.copy(alpha = 0.86f)).border(0.6.dp, Color.White.copy(alpha = 0.15f), Round)

/**
 * The width in dp is fixed and FillWidth scales the drawable to it, so the height follows the
 * drawable's own aspect ratio.
 */
@Composable
fun Logo(size: Int) {
    Image(painterResource(R.drawable.aura_play_logo), "AURA", Modifier.width(size.dp), contentScale = ContentScale.FillWidth)
}

/**
 * The glass panel is applied after the caller's modifier, so the caller's size and padding sit
 * outside its clip and border. The numeric flag only picks the keyboard type and does not filter
 * what is typed.
 */
@Composable
fun GlassTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    textStyle: TextStyle = TextStyle(color = Color.White),
    placeholder: @Composable () -> Unit = {},
    singleLine: Boolean = true,
    numeric: Boolean = false,
    shape: Shape = Round,
) = OutlinedTextField(
    value,
    onValueChange,
    modifier.glass(),
    enabled = enabled,
    textStyle = textStyle,
    placeholder = placeholder,
    singleLine = singleLine,
    shape = shape,
    keyboardOptions = if (numeric) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
)

@Composable
fun AuraDialogTitle(text: String) = Txt(text, 20, bold = true, maxLines = 2)

@Composable
fun PreviewControl(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) =
    Chip(text, modifier = modifier, onClick = onClick)

@Composable
fun AuraImage(url: String?, contentDescription: String?, modifier: Modifier = Modifier) =
    AsyncImage(url, contentDescription, modifier, contentScale = ContentScale.Crop)

/**
 * Same image with a null content description.
 */
@Composable
fun AuraImage(url: String?, modifier: Modifier) = AuraImage(url, null, modifier)

/** A title's picture; the fallback picture stands in while [url] is blank. */
@Composable
fun UxImage(
    url: String,
    title: String,
    fallback: String,
    spriteVideoUrl: String,
    spriteIndex: Int,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) = AsyncImage(url.ifBlank { fallback }, title, modifier, contentScale = contentScale)

/** A picture in a rounded frame; with no picture, the emoji fallback or the title shows. */
@Composable
fun Poster(
    model: Any?,
    contentDescription: String?,
    fallback: String?,
    aspectRatio: Float,
    radius: Int,
    modifier: Modifier = Modifier,
    emojiSize: Int = 28,
    titleFallback: Boolean = false,
) {
    // The state is keyed on model, so a new model resets it. It starts true for null or an empty
    // string, which skips the load entirely. After onError it stays true until the model changes.
    val failed = remember(model) { mutableStateOf(model == null || model == "") }
    // The Panel background shows behind the picture while it loads and behind any fallback.
    Box(modifier.aspectRatio(aspectRatio).clip(RoundedCornerShape(radius.dp)).background(Panel), Alignment.Center) {
        if (!failed.value) {
            AsyncImage(model, contentDescription, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, onError = { failed.value = true })
        } else if (titleFallback && contentDescription != null) {
            // A title fallback takes precedence over the emoji fallback. With neither one, the
            // frame stays an empty rounded panel.
            Txt(contentDescription, 12, bold = true, maxLines = 3, center = true, modifier = Modifier.padding(8.dp))
        } else if (fallback != null) {
            Txt(fallback, emojiSize)
        }
    }
}

/** A catalog poster: picture, title and watched progress; focus previews, OK opens. */
@Composable
fun Poster(item: AuraCatalog.Item, library: AuraLibrary, open: (AuraCatalog.Item) -> Unit, preview: (AuraCatalog.Item) -> Unit) {
    // Drives both the white border and the bold title.
    val focused = remember { mutableStateOf(false) }
    // Remembered per preview and item, so the handler object is rebuilt only when one of them
    // changes.
    val onPreview = remember(preview, item) { ShelfPreviewAction(preview, item) }
    // Modifier order matters here: the border is drawn on the clipped bounds, and the padding
    // comes after it, so the picture and text sit 4dp inside the border.
    Column(
        Modifier.width(132.dp)
            .onFocusChanged { focused.value = it.isFocused; if (it.isFocused) onPreview() }
            .clip(Round)
            .border(2.dp, if (focused.value) Color.White else Color.Transparent, Round)
            .clickable(onClick = remember(open, item) { ShelfOpenAction(open, item) })
            .padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A ratio of 0.667 gives a portrait frame. At 132dp wide minus 4dp of padding on each
        // side, the picture is 124dp wide and about 186dp tall.
        Poster(item.art, item.title, null, 0.667f, 8, Modifier.fillMaxWidth(), titleFallback = true)
        val duration = library.duration(item)
        // The bar appears only when both position and duration are above zero, so a zero duration
        // never reaches the fraction.
        if (library.position(item) > 0 && duration > 0) {
            LinearProgressIndicator(ShelfProgressFraction(library.position(item), duration), Modifier.fillMaxWidth().height(2.dp), color = Gold)
        }
        Txt(item.title, 11, bold = focused.value, maxLines = 2)
    }
}

/** A titled row of posters. */
@Composable
fun Shelf(items: List<AuraCatalog.Item>, title: String, library: AuraLibrary, open: (AuraCatalog.Item) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Txt(title, 20, bold = true)
        AuraLazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each index builds a ShelfPosterItem with an empty lambda as its last argument, then
            // calls it at once with the lazy item scope and that index.
            items(items.size) { ShelfPosterItem(items, library, open) {}(this, it) }
        }
    }
}

/** A sheet over the screen with a title row, a close chip and the caller's content. */
@Composable
fun FeatureSheet(
    label: String,
    close: () -> Unit,
    scrim: Boolean = false,
    backdrop: Boolean = false,
    backdropUrl: String = "",
    expandTitle: Boolean = false,
    title: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) = AuraDialog(close, DialogProperties(usePlatformDefaultWidth = false)) {
    // When scrim is set, the whole window is darkened with 60% black. Otherwise the page below
    // stays visible.
    Box(Modifier.fillMaxSize().background(if (scrim) Color.Black.copy(alpha = 0.6f) else Color.Transparent)) {
        // The backdrop needs both the flag and a non-blank URL. It is drawn at 35% alpha beneath
        // the panel.
        if (backdrop && backdropUrl.isNotBlank()) {
            AsyncImage(backdropUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alpha = 0.35f)
        }
        // The panel is centred and fills 92% of the window in each direction.
        Column(
            Modifier.align(Alignment.Center).fillMaxSize(0.92f).glass().padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The caller's title slot, when given, replaces the label text. With expandTitle,
                // the title box takes all the free width.
                Box(if (expandTitle) Modifier.weight(1f) else Modifier) { title?.invoke() ?: Txt(label, 22, bold = true, maxLines = 1) }
                // Without expandTitle, this empty weighted box takes the free width instead, which
                // pushes the close chip to the right end.
                if (!expandTitle) Box(Modifier.weight(1f))
                Chip("Cerrar", onClick = close)
            }
            content()
        }
    }
}

/** A list of choices in a dialog; the first one takes focus. */
@Composable
fun ChoiceSheet(title: String, items: List<Pair<String, String>>, close: () -> Unit, choose: (String) -> Unit) {
    // This requester is handed to the row builder, and the LaunchedEffect below requests focus on
    // it once the dialog is composed.
    val first = remember { FocusRequester() }
    // Rebuilt only when items or choose change. A pick passes the pair's first value, cast to
    // String, to choose.
    val row = remember(items, choose) { ChoiceSheetItem(items, first) { choose(it.first as String) } }
    AuraDialog(close) {
        Column(Modifier.width(420.dp).glass().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            AuraDialogTitle(title)
            AuraLazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by each pair's first value, and Compose lazy lists require those
                // keys to be unique within items.
                items(
                    items.size,
                    ChoiceSheetItemKey({ _, row -> row.first }, items),
                    ChoiceSheetItemContentType(items),
                ) { row(this, it) }
            }
        }
        // Keyed on Unit, so it runs only once while the dialog stays in composition, not on every
        // recomposition.
        LaunchedEffect(Unit) { focusFirstChoice(first) }
    }
}

/** Click on one choice: hands the row to [choose]. */
class ChoiceSheetChoose(private val choose: (Pair<*, *>) -> Unit, private val item: Pair<*, *>) : () -> Unit {
    /**
     * Hands the stored pair to choose exactly as it was given, with no check of its element types.
     */
    override fun invoke() = choose(item)
}
