/*
 * Stand-in for the few androidx.tv.material3 (Compose for TV) members the app calls: Button,
 * ButtonDefaults.colors/shape, Surface, ClickableSurfaceDefaults.colors/shape, Icon and Text. No
 * registry here serves androidx.tv, so these draw with compose foundation and material3 instead:
 * focusable, clickable, with the focused colours applied while focused.
 */
package androidx.tv.material3

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/**
 * Wraps the few Compose for TV members the app uses around compose foundation and material3: the
 * defaults objects pack colours and a shape, and Surface and Button pass them to one private
 * helper that tracks focus and swaps container and content colours.
 */
class ClickableSurfaceShape(val shape: Shape)
class ClickableSurfaceColors(val container: Color, val content: Color, val focusedContainer: Color, val focusedContent: Color)
class ButtonShape(val shape: Shape)
class ButtonColors(val container: Color, val content: Color, val focusedContainer: Color, val focusedContent: Color)

object ClickableSurfaceDefaults {
    fun shape(shape: Shape) = ClickableSurfaceShape(shape)
    fun colors(
        containerColor: Color,
        contentColor: Color = Color.White,
        focusedContainerColor: Color = containerColor,
        focusedContentColor: Color = contentColor,
    ) = ClickableSurfaceColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)
}

object ButtonDefaults {
    fun shape(shape: Shape) = ButtonShape(shape)
    fun colors(
        containerColor: Color,
        contentColor: Color,
        focusedContainerColor: Color = containerColor,
        focusedContentColor: Color = contentColor,
    ) = ButtonColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)
}

/**
 * The only focus effect here is the colour swap, and there are no pressed or disabled colours.
 * Compose for TV's Surface and Button also scale up by default when focused and can draw a focused
 * border or glow.
 */
@Composable
private fun Clickable(
    onClick: () -> Unit,
    modifier: Modifier,
    shape: Shape,
    colors: Array<Color>,
    content: @Composable (Modifier) -> Unit,
) {
    val focused = remember { mutableStateOf(false) }
    CompositionLocalProvider(LocalContentColor provides if (focused.value) colors[3] else colors[1]) {
        content(
            modifier
                .onFocusChanged { focused.value = it.isFocused }
                .clip(shape)
                .background(if (focused.value) colors[2] else colors[0])
                .clickable(onClick = onClick),
        )
    }
}

@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: ClickableSurfaceShape = ClickableSurfaceShape(RoundedCornerShape(8.dp)),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(Color.DarkGray),
    content: @Composable BoxScope.() -> Unit,
) = Clickable(onClick, modifier, shape.shape, arrayOf(colors.container, colors.content, colors.focusedContainer, colors.focusedContent)) {
    Box(it, content = content)
}

@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: ButtonShape = ButtonShape(RoundedCornerShape(50)),
    colors: ButtonColors = ButtonDefaults.colors(Color.DarkGray, Color.White, Color.White, Color.Black),
    content: @Composable RowScope.() -> Unit,
) = Clickable(onClick, modifier, shape.shape, arrayOf(colors.container, colors.content, colors.focusedContainer, colors.focusedContent)) {
    Row(it.padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, content = content)
}

@Composable
fun Icon(imageVector: ImageVector, contentDescription: String?, modifier: Modifier = Modifier) =
    androidx.compose.material3.Icon(imageVector, contentDescription, modifier)

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) = androidx.compose.material3.Text(text, modifier, color = color, fontSize = fontSize, fontWeight = fontWeight, maxLines = maxLines, overflow = overflow)
