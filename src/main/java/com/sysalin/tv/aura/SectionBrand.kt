/*
 * Shows a small animated brand wordmark for the current section: a route string is mapped to a
 * short label, and the label drives a crossfade. Each crossfade frame stacks three rows. The first
 * is a crop of the logo bitmap. The second is the label text, flanked by an icon for some labels.
 * The third is a thin strip where an arc is drawn only for the ARENA label.
 */
package com.sysalin.tv.aura

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sysalin.tv.R

@Composable
fun SectionBrand(route: String) {
    // Matching is exact, so a route differing in case or accent, or any unknown route, falls
    // through to "PLAY".
    val label = when (route) {
        "Películas" -> "CINE"
        "Series" -> "SERIE"
        "Deportes" -> "ARENA"
        "TV en vivo" -> "EN VIVO"
        else -> "PLAY"
    }

    // The same bitmap is captured by every crossfade frame, so each frame crops from one shared
    // image.
    val bitmap = ImageBitmap.imageResource(id = R.drawable.aura_play_logo)
    val outfit = FontFamily(Font(R.font.dm_sans_variable))
    // The animation is keyed on the label rather than the route, so two routes that map to the
    // same label switch without any fade. When the label changes, the outgoing and incoming
    // content fade over 160 ms inside a clipped 104×42 dp box.
    Crossfade(
        targetState = label,
        modifier = Modifier
            .width(104.dp)
            .height(42.dp)
            .clipToBounds()
            .semantics {
                // The description is set on the outer box, so accessibility reads the current
                // label once instead of once per fading child.
                contentDescription = "Aura Play $label"
            },
        animationSpec = tween(160),
        label = "section-wordmark"
    ) { currentLabel ->
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The cropped 625×142 source region (about 4.4:1) is stretched to the canvas size of
            // 96×24 dp (4:1), so the crop is squeezed slightly in width rather than letterboxed.
            Canvas(
                modifier = Modifier
                    .width(96.dp)
                    .height(24.dp)
            ) {
                // Crop the wordmark region out of the logo sprite
                drawImage(
                    image = bitmap,
                    srcOffset = IntOffset(48, 39),
                    srcSize = IntSize(625, 142),
                    dstSize = IntSize(size.width.toInt(), size.height.toInt()),
                    filterQuality = FilterQuality.High
                )
            }
            // The rows total 24 + 2 + 12 + 4 = 42 dp, which matches the height of the outer box.
            Spacer(modifier = Modifier.height(2.dp))
            // The row is clipped at 12 dp, so the 11 dp and 8 dp icons fit inside it.
            Row(
                modifier = Modifier
                    .height(12.dp)
                    .clipToBounds(),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The content lambda tests currentLabel rather than label, so the fading-out frame
                // keeps its old icon and text.
                if (currentLabel == "SERIE") {
                    // Traced on the 10×8 dp canvas: each outlined rectangle is 8.2×6.4 dp.
                    Canvas(modifier = Modifier.size(10.dp, 8.dp)) {
                        // The first rectangle is shifted 1.8 dp right and sits at the top.
                        drawRect(
                            Color.White,
                            topLeft = Offset(size.width * 0.18f, 0f),
                            size = Size(size.width * 0.82f, size.height * 0.80f),
                            style = Stroke(width = 1.dp.toPx())
                        )
                        // The second rectangle sits at the left, shifted 1.6 dp down, so the two
                        // overlap as stacked frames.
                        drawRect(
                            Color.White,
                            topLeft = Offset(0f, size.height * 0.20f),
                            size = Size(size.width * 0.82f, size.height * 0.80f),
                            style = Stroke(width = 1.dp.toPx())
                        )
                    }
                }
                // The 10 sp line height fits the text within the 12 dp row.
                Text(
                    text = currentLabel,
                    color = Color.White,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = outfit,
                    letterSpacing = (if (currentLabel == "STREAMING") 1.5 else 2.1).sp,
                    lineHeight = 10.sp,
                    maxLines = 1
                )
                // The wave icon is placed after the text, so it appears to the right of "EN VIVO".
                if (currentLabel == "EN VIVO") {
                    Image(
                        painter = painterResource(id = R.drawable.brand_live_waves),
                        contentDescription = null,
                        modifier = Modifier
                            .size(12.dp, 11.dp)
                            .clipToBounds()
                    )
                }
                // The film-strip icon is 26 dp wide and is the widest icon in the row.
                if (currentLabel == "CINE") {
                    Image(
                        painter = painterResource(id = R.drawable.brand_cinema_strip),
                        contentDescription = null,
                        modifier = Modifier
                            .size(26.dp, 11.dp)
                            .clipToBounds()
                    )
                }
            }
            // This canvas is always laid out, so the column height stays the same whether or not
            // the arc is drawn.
            Canvas(
                modifier = Modifier
                    .width(82.dp)
                    .height(4.dp)
            ) {
                if (currentLabel == "ARENA") {
                    val path = Path().apply {
                        moveTo(0f, size.height)
                        // The control point lies above the canvas at y = −0.6·h. The curve's
                        // midpoint (t = 0.5) therefore reaches 0.25h − 0.3h + 0.25h = 0.2h, which
                        // is 0.8 dp below the top of the 4 dp strip.
                        quadraticBezierTo(size.width * 0.50f, -size.height * 0.60f, size.width, size.height)
                    }
                    drawPath(path, Color.White, style = Stroke(width = 0.8f.dp.toPx()))
                }
            }
        }
    }
}
