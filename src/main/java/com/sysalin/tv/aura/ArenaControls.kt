/*
 * Builds three Compose pieces for a sports browsing screen: a focusable filter tab, a search field
 * with a fixed Spanish placeholder, and a 22dp line icon drawn on a Canvas. The tab keeps its own
 * focus flag, and that flag, together with the caller's selected flag, sets the bold text and the
 * underline. The icon picks its drawing by exact match on a Spanish sport label. All strokes are
 * set as fractions of the canvas size, so the shapes scale with it.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
fun ArenaFilterTab(label: String, selected: Boolean, action: () -> Unit) {
    // Each tab keeps its own focus flag. onFocusChanged sits before clickable in the chain, so it
    // sees the focus of the clickable's focus target.
    var focused by remember { mutableStateOf(false) }
    // The padding comes after clickable, so the whole 34dp box, padding included, takes the click.
    Box(Modifier.height(34.dp).onFocusChanged { focused = it.isFocused }.clickable(onClick = action).padding(horizontal = 9.dp), contentAlignment = Alignment.Center) {
        Txt(
            label,
            12,
            bold = selected || focused,
            maxLines = 1,
            center = false,
        )
        // Underline under the selected or focused tab; thicker while focused.
        if (selected || focused) {
            // The underline is a fixed 25dp wide whatever the label's length, and it is pinned to
            // the bottom centre of the box.
            Box(Modifier.align(Alignment.BottomCenter).height(if (focused) 3.dp else 2.dp).width(25.dp).background(Color.White, RoundedCornerShape(2.dp)))
        }
    }
}

/**
 * The 46dp height is added to the caller's modifier. onEditing defaults to a no-op.
 */
@Composable fun ArenaSearchField(value: String, change: (String) -> Unit, modifier: Modifier = Modifier, onEditing: (Boolean) -> Unit = {}) = AuraSearchField(value, change, "Buscar equipo, liga o partido", modifier.height(46.dp), onEditing = onEditing)

@Composable
fun AuraSportIcon(label: String) {
    // A label that matches no branch below leaves the canvas blank, since the when has no else.
    Canvas(Modifier.size(22.dp)) {
        // Coordinates below are fractions of the canvas width (s) and height (l).
        val s = size.width
        val l = size.height
        val c = Color.White
        // The 1.35dp stroke is turned into pixels here for paths and circles. line converts the
        // same width again for drawLine.
        val p = Stroke(1.35f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(c, Offset(s * x1, l * y1), Offset(s * x2, l * y2), 1.35f.dp.toPx(), StrokeCap.Round)
        // The values must come as x,y pairs. The first pair starts the path and each later pair
        // adds a straight segment. For example, curve(0.5f, 0.12f, 0.5f, 0.49f, 0.18f, 0.72f)
        // draws two segments.
        fun curve(vararg v: Float, closed: Boolean = false) {
            val path = Path().apply {
                moveTo(v[0] * s, v[1] * l)
                for (i in 2 until v.size step 2) lineTo(v[i] * s, v[i + 1] * l)
                if (closed) close()
            }
            drawPath(path, c, style = p)
        }
        // On the 22dp canvas the radius is 0.40 × 22 = 8.8dp, which leaves a margin of about 2.2dp
        // on each side.
        fun ball() = drawCircle(c, radius = s * 0.40f, center = Offset(s * 0.5f, l * 0.5f), style = p)
        // x and y set the top-left corner of the arc's bounding box. The last two values are
        // passed as that box's size. A negative x, as in the basketball arcs, pushes the box left
        // of the canvas, so only part of its curve is visible.
        fun arc(startAngle: Float, sweepAngle: Float, x: Float, y: Float, radiusX: Float, radiusY: Float) = drawArc(c, startAngle, sweepAngle, false, Offset(s * x, l * y), androidx.compose.ui.geometry.Size(s * radiusX, l * radiusY), style = p)
        // Labels must match exactly, accents included. Fútbol americano and Rugby share one shape.
        when (label) {
            "F\u00fatbol" -> {
                ball()
                // The closed five-point path forms the centre patch, and the five lines run from
                // its corners toward the rim.
                curve(0.5f, 0.28f, 0.7f, 0.43f, 0.62f, 0.67f, 0.38f, 0.67f, 0.3f, 0.43f, closed = true)
                line(0.5f, 0.28f, 0.5f, 0.1f); line(0.7f, 0.43f, 0.89f, 0.38f); line(0.62f, 0.67f, 0.73f, 0.83f)
                line(0.38f, 0.67f, 0.27f, 0.83f); line(0.3f, 0.43f, 0.11f, 0.38f)
            }
            "Baloncesto" -> { ball(); line(0.1f, 0.5f, 0.9f, 0.5f); line(0.5f, 0.1f, 0.5f, 0.9f); arc(-75f, 150f, -0.1f, 0.12f, 0.7f, 0.76f); arc(105f, 150f, 0.4f, 0.12f, 0.7f, 0.76f) }
            "Voleibol" -> { ball(); curve(0.5f, 0.12f, 0.5f, 0.49f, 0.18f, 0.72f); curve(0.5f, 0.49f, 0.85f, 0.64f); arc(10f, 105f, 0.23f, 0.10f, 0.7f, 0.6f) }
            "Tenis" -> {
                drawOval(c, topLeft = Offset(s * 0.35f, l * 0.06f), size = androidx.compose.ui.geometry.Size(s * 0.55f, l * 0.60f), style = p)
                line(0.42f, 0.59f, 0.14f, 0.93f); line(0.33f, 0.58f, 0.07f, 0.87f)
                // Three vertical and three horizontal strokes make the string grid inside the
                // racket head.
                listOf(0.50f, 0.63f, 0.76f).forEach { x -> line(x, 0.17f, x, 0.51f) }
                listOf(0.25f, 0.37f, 0.49f).forEach { y -> line(0.44f, y, 0.81f, y) }
            }
            "F\u00fatbol americano", "Rugby" -> { curve(0.12f, 0.82f, 0.10f, 0.55f, 0.30f, 0.25f, 0.63f, 0.10f, 0.85f, 0.12f, 0.90f, 0.40f, 0.70f, 0.72f, 0.37f, 0.90f, closed = true); line(0.32f, 0.68f, 0.69f, 0.32f); line(0.34f, 0.48f, 0.50f, 0.64f); line(0.47f, 0.35f, 0.63f, 0.51f); line(0.58f, 0.24f, 0.74f, 0.40f) }
            "Golf" -> { line(0.35f, 0.86f, 0.35f, 0.12f); curve(0.35f, 0.12f, 0.79f, 0.25f, 0.35f, 0.42f); drawOval(c, Offset(s * 0.15f, l * 0.80f), androidx.compose.ui.geometry.Size(s * 0.64f, l * 0.13f), style = p) }
            "Hockey" -> { curve(0.16f, 0.13f, 0.74f, 0.84f, 0.91f, 0.84f, 0.91f, 0.95f, 0.67f, 0.95f, 0.10f, 0.20f); curve(0.84f, 0.13f, 0.26f, 0.84f, 0.09f, 0.84f, 0.09f, 0.95f, 0.33f, 0.95f, 0.90f, 0.20f); drawOval(c, Offset(s * 0.43f, l * 0.85f), androidx.compose.ui.geometry.Size(s * 0.14f, l * 0.08f)) }
            "Mis equipos" -> { curve(0.15f, 0.14f, 0.50f, 0.08f, 0.85f, 0.14f, 0.83f, 0.61f, 0.50f, 0.94f, 0.17f, 0.61f, closed = true); curve(0.50f, 0.25f, 0.56f, 0.42f, 0.75f, 0.42f, 0.60f, 0.54f, 0.66f, 0.72f, 0.50f, 0.61f, 0.34f, 0.72f, 0.40f, 0.54f, 0.25f, 0.42f, 0.44f, 0.42f, closed = true) }
            "Boxeo / MMA" -> { curve(0.25f, 0.65f, 0.14f, 0.51f, 0.14f, 0.31f, 0.24f, 0.16f, 0.45f, 0.10f, 0.70f, 0.13f, 0.85f, 0.32f, 0.83f, 0.57f, 0.65f, 0.76f, 0.44f, 0.77f, 0.34f, 0.90f, 0.14f, 0.78f, 0.25f, 0.65f, closed = true); line(0.25f, 0.65f, 0.52f, 0.83f) }
            "Motor" -> { line(0.12f, 0.91f, 0.25f, 0.12f); curve(0.25f, 0.14f, 0.57f, 0.10f, 0.88f, 0.22f, 0.78f, 0.65f, 0.49f, 0.52f, 0.19f, 0.59f, closed = true); for (x in 0..2) for (y in 0..2) if ((x + y) % 2 == 0) drawRect(c, Offset(s * (0.29f + x * 0.16f), l * (0.19f + y * 0.10f)), androidx.compose.ui.geometry.Size(s * 0.12f, l * 0.08f)) }
            "Cr\u00edquet" -> { curve(0.25f, 0.15f, 0.41f, 0.08f, 0.72f, 0.66f, 0.55f, 0.76f, closed = true); line(0.62f, 0.73f, 0.73f, 0.94f); drawCircle(c, radius = s * 0.10f, center = Offset(s * 0.19f, l * 0.77f), style = p) }
            "B\u00e9isbol" -> { ball(); arc(-75f, 150f, -0.18f, 0.13f, 0.75f, 0.74f); arc(105f, 150f, 0.43f, 0.13f, 0.75f, 0.74f); listOf(0.30f, 0.45f, 0.60f, 0.73f).forEach { y -> line(0.22f, y, 0.35f, y + 0.06f); line(0.64f, y + 0.06f, 0.77f, y) } }
        }
    }
}
