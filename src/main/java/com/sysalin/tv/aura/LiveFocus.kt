package com.sysalin.tv.aura

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.unit.dp

/**
 * Aura's focus glow: white strokes hugging the border of the focused card, drawn over its content.
 * Built once in a cached draw pass.
 */
val LocalFocusGlowEnabled = staticCompositionLocalOf { true }

fun Modifier.focusLight(active: Boolean): Modifier {
    // An inactive card gets the modifier back unchanged, so no draw pass is added while unfocused.
    if (!active) return this
    // Three strokes, widest and faintest first, clipped to the card's rounded shape so nothing bleeds outside it.
    return drawWithCache {
        // The corner radius is capped at half the shorter side, so a 12dp-tall card gets 6dp
        // corners instead of 9dp.
        val r = minOf(9.dp.toPx(), size.minDimension / 2f)
        val rr = Path().apply {
            addRoundRect(RoundRect(Rect(Offset.Zero, size), CornerRadius(r)))
        }
        val zones = listOf(
            6.dp.toPx() to 0.08f,
            3.5.dp.toPx() to 0.2f,
            1.5.dp.toPx() to 0.96f,
        )
        onDrawWithContent {
            drawContent()
            clipPath(rr, ClipOp.Intersect) {
                for ((targetWidth, alpha) in zones) {
                    // A stroke is centred on its path, so an inset of half the width keeps it
                    // inside the card. A 6dp stroke sits 3dp in with radius 9 - 3 = 6dp and
                    // follows the corner. Capping the width at half the shorter side stops
                    // opposite edges crossing.
                    val w = minOf(targetWidth, size.minDimension / 2f)
                    val inset = w / 2f
                    drawRoundRect(
                        color = Color.White.copy(alpha = alpha),
                        topLeft = Offset(inset, inset),
                        size = Size(size.width - 2 * inset, size.height - 2 * inset),
                        cornerRadius = CornerRadius((r - inset).coerceAtLeast(0f)),
                        style = Stroke(width = 2 * inset),
                    )
                }
            }
        }
    }
}

/**
 * Tracks focus on the modified element and draws the focus light while it is focused and the glow is enabled.
 */
@Composable
fun Modifier.auraFocusLight(): Modifier {
    var focused by remember { mutableStateOf(false) }
    val enabled = LocalFocusGlowEnabled.current
    return onFocusChanged { focused = it.isFocused }
        .focusLight(active = enabled && focused)
}
