/*
 * Shared Compose building blocks for the Aura TV screens: a brand accent color, full-screen
 * backdrops drawn on a Canvas or from a drawable, a bordered settings card, a labelled switch row,
 * a focusable section row with a hand-drawn icon, a loading row and an eye icon for password
 * fields. Most pieces draw their shapes with Canvas in fractions of the canvas size, so they scale
 * with the size the caller or a fixed dp size gives them. The section row keeps its own focus flag
 * and combines it with the caller's selected flag to choose its background and boldness. The other
 * pieces hold no state and only reflect their parameters.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.sysalin.tv.R

/**
 * Accent used for the faint backdrop curves below; each use lowers its alpha with copy and leaves
 * the base value unchanged.
 */
val AuraYellow = Color(0xFFFFE34C)

/**
 * Forwards the width, 140 by default, straight to Logo.
 */
@Composable
fun AuraWordmark(width: Int = 140) { Logo(width) }

@Composable
fun AuraBrandBackdrop() {
    // Layers are painted in call order: the solid fill first, then the glow and the curves on top,
    // so moving the fill later would cover the other layers.
    Canvas(Modifier.fillMaxSize()) {
        drawRect(Color(0xFF08090A))
        // Gradient and circle share a centre (8% across, 72% down) and a radius (70% of width), so
        // the tint fades to transparent exactly at the circle's edge; on a 1920 px wide canvas
        // that radius is 1344 px.
        drawCircle(
            Brush.radialGradient(listOf(Color(0x192F280B), Color.Transparent), Offset(size.width * .08f, size.height * .72f), size.width * .70f),
            size.width * .70f,
            Offset(size.width * .08f, size.height * .72f)
        )
        // The curve starts 5% left of the canvas and ends 8% past the right edge and 12% above the
        // top, so both of its ends lie off-screen.
        val path = Path().apply {
            moveTo(-size.width * .05f, size.height * .72f)
            cubicTo(size.width * .22f, size.height * .02f, size.width * .52f, size.height * .50f, size.width * 1.08f, -size.height * .12f)
        }
        // The same path is stroked twice: a wide 9 dp band at very low alpha under a 0.6 dp line
        // at higher alpha, giving the thin line a soft halo.
        drawPath(path, AuraYellow.copy(alpha = 0.028f), style = Stroke(9.dp.toPx()))
        drawPath(path, AuraYellow.copy(alpha = 0.12f), style = Stroke(0.6.dp.toPx()))
        val bottom = Path().apply {
            moveTo(-size.width * .05f, size.height * .90f)
            // The first control point sits at 118% of the height, below the canvas, which pulls
            // the curve down before it rises toward the right.
            cubicTo(size.width * .32f, size.height * 1.18f, size.width * .60f, size.height * .52f, size.width * 1.10f, size.height * .98f)
        }
        drawPath(bottom, AuraYellow.copy(alpha = 0.08f), style = Stroke(0.7.dp.toPx()))
    }
}

@Composable
fun AuraSettingsCard(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Clip, background and border use the same 12 dp shape, so the fill and the outline follow the
    // rounded corners; padding comes last, so only the content is inset by 13 dp and the fill is
    // not.
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.045f))
            .border(0.6.dp, Color.White.copy(alpha = 0.15f), RoundedCornerShape(12.dp))
            .padding(13.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        // The title is always the first child, so the 7 dp spacing also separates it from the
        // caller's content.
        Txt(title, 17, bold = true, maxLines = 1)
        content()
    }
}

@Composable
fun AuraToggle(label: String, checked: Boolean, change: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().heightIn(min = 38.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the label all the width the switch leaves, which keeps the switch at the
        // row's end; long labels wrap to two lines, and the 38 dp minimum height lets the row grow
        // to fit them.
        Txt(label, 12, bold = true, maxLines = 2, modifier = Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = change,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.Black,
                checkedTrackColor = Color.White,
                uncheckedThumbColor = Color.White.copy(alpha = 0.70f),
                uncheckedTrackColor = Color.White.copy(alpha = 0.12f)
            )
        )
    }
}

@Composable
fun AuraSection(label: String, selected: Boolean, click: () -> Unit) {
    // This flag is local to the row and is updated only by onFocusChanged; it resets to false if
    // the row leaves composition.
    var focused by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .height(43.dp)
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(9.dp))
            .background(Color.White.copy(alpha = if (focused) 0.12f else if (selected) 0.07f else 0f))
            .focusLight(focused || selected)
            .clickable(onClick = click)
            .padding(horizontal = 13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Sport sections use the sport icon, everything else a settings glyph
        if (label in ArenaData.sports.values || label == "Mis equipos") AuraSportIcon(label) else AuraSettingsIcon(label)
        Spacer(Modifier.width(9.dp))
        // The text is bold whenever the row is focused or selected, the same condition passed to
        // focusLight.
        Txt(label, 13, bold = focused || selected, maxLines = 2)
    }
}

@Composable
private fun AuraSettingsIcon(label: String) {
    Canvas(Modifier.size(19.dp)) {
        val w = size.width; val h = size.height; val c = Color.White.copy(alpha = 0.9f)
        val stroke = Stroke(1.3.dp.toPx(), cap = StrokeCap.Round)
        // Coordinates are fractions of the canvas, so line(.5f,.45f,.5f,.73f) on a 50 px canvas
        // runs from (25, 22.5) to (25, 36.5).
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(c, Offset(w*x1,h*y1), Offset(w*x2,h*y2), 1.3.dp.toPx(), cap = StrokeCap.Round)
        // Labels are matched as exact strings; any label not listed falls to the else glyph, a
        // circle with a vertical line and a dot.
        when (label) {
            "Apariencia" -> { line(.25f,.76f,.78f,.20f); line(.20f,.55f,.43f,.80f); line(.20f,.55f,.12f,.90f); line(.12f,.90f,.43f,.80f) }
            "Reproducción" -> drawPath(Path().apply { moveTo(w*.25f,h*.15f); lineTo(w*.80f,h*.50f); lineTo(w*.25f,h*.85f); close() }, c, style = stroke)
            "Guía" -> { drawRoundRect(c, topLeft = Offset(w*.15f,h*.10f), size = Size(w*.7f,h*.8f), cornerRadius = CornerRadius(w*.04f), style = stroke); line(.30f,.32f,.70f,.32f); line(.30f,.50f,.70f,.50f); line(.30f,.68f,.60f,.68f) }
            "Imagen y sonido" -> { drawRoundRect(c, topLeft = Offset(w*.10f,h*.15f), size = Size(w*.8f,h*.56f), cornerRadius = CornerRadius(w*.06f), style = stroke); line(.50f,.72f,.50f,.90f); line(.30f,.90f,.70f,.90f) }
            "Almacenamiento" -> { drawOval(c, topLeft = Offset(w*.2f,h*.1f), size = Size(w*.6f,h*.25f), style = stroke); line(.2f,.22f,.2f,.8f); line(.8f,.22f,.8f,.8f); drawArc(c, 0f,180f,false, topLeft=Offset(w*.2f,h*.65f), size=Size(w*.6f,h*.25f), style=stroke); drawArc(c,0f,180f,false,topLeft=Offset(w*.2f,h*.35f),size=Size(w*.6f,h*.25f),style=stroke) }
            "Cuenta y listas" -> { drawCircle(c, w*.16f, Offset(w*.5f,h*.27f), style=stroke); drawArc(c,180f,180f,false,topLeft=Offset(w*.18f,h*.55f),size=Size(w*.64f,h*.5f),style=stroke); line(.18f,.80f,.82f,.80f) }
            else -> { drawCircle(c, w*.38f, Offset(w*.5f,h*.5f), style=stroke); line(.5f,.45f,.5f,.73f); drawCircle(c,w*.035f,Offset(w*.5f,h*.28f)) }
        }
    }
}

@Composable
fun AuraLoading() {
    // The spinner and the text sit side by side, 8 dp apart and centred vertically.
    Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        Txt("Cargando…", 11, Color.White.copy(alpha = 0.70f), maxLines = 1)
    }
}

@Composable
fun AuraSportsBackdrop() {
    // Crop scales the drawable to cover the whole area and trims whatever overflows, so no empty
    // bands appear at any aspect ratio.
    Image(
        painter = painterResource(R.drawable.aura_arena_gold),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop
    )
    // Emitted after the image, so in a parent that stacks its children it lays a 22% black tint
    // over the picture.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.22f)))
}

@Composable
fun AuraPasswordEye(visible: Boolean) {
    Canvas(
        Modifier
            .size(24.dp)
            .semantics {
                // The spoken label names the action a tap would take: hide when the password is
                // visible, show when it is hidden.
                contentDescription = AuraLanguage.text(
                    if (visible) "Ocultar contraseña" else "Mostrar contraseña"
                )
            }
    ) {
        val w = size.width
        val h = size.height
        // Butt caps end the outline strokes flat at their endpoints; the slash below sets its own
        // width and uses drawLine's default cap.
        val stroke = Stroke(1.7.dp.toPx(), cap = StrokeCap.Butt)
        val iris = Color.White

        // The outline spans 84% of the width and 50% of the height and is centred, so on 24 dp it
        // is about 20 by 12 dp.
        drawOval(
            color = iris,
            topLeft = Offset(w * 0.08f, h * 0.25f),
            size = Size(w * 0.84f, h * 0.50f),
            style = stroke
        )
        // The iris radius is 12% of the width, about 2.9 dp on the 24 dp canvas, drawn as an
        // outline at the centre.
        drawCircle(
            color = iris,
            radius = w * 0.12f,
            center = Offset(w * 0.5f, h * 0.5f),
            style = stroke
        )

        // The diagonal slash appears only while visible is true, matching the hide label set
        // above.
        if (visible) {
            drawLine(
                color = iris,
                start = Offset(w * 0.12f, h * 0.10f),
                end = Offset(w * 0.88f, h * 0.90f),
                strokeWidth = 1.7.dp.toPx()
            )
        }
    }
}
