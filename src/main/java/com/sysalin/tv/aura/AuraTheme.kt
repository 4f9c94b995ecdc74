/*
 * Holds the app's palette, its serif font and its corner shape, along with aliases that other
 * screens use for the same colours and a two-stroke close icon. Txt wraps material3 Text with the
 * app's font, weight and ellipsis, and passes labels through AuraLanguage. Chip is built on Txt,
 * adding a rounded background and a focus outline that it tracks in its own state.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared colours, font and the two basic controls (text and chip) that every screen uses.
val Gold = Color(0xFFE4B84C)
/**
 * Ink is both the shell's background and the text colour of a selected chip on Gold.
 */
val Ink = Color(0xFF0B0C0E)
val Panel = Color(0xFF17191D)
val Muted = Color(0xFFA7ABB3)
val AuraFont = FontFamily.Serif
/**
 * Chip uses this shape for both its clip and its border, so the two outlines match.
 */
val Round = RoundedCornerShape(10.dp)

// The other names the screens give the same palette, plus the few accents they add.
val TextPrimary = Color.White
val TextMuted = Muted
val AuraMuted = Muted
val AuraBackground = Ink
val SoftPanel = Panel
val AuraCardAlt = Color(0xFF22252B)
val AuraButton = Color(0xFF2C3038)
/**
 * Txt switches to this colour when good is set.
 */
val AuraGreen = Color(0xFF7BD88F)
val BrandRed = Color(0xFFD23C3C)

object AuraPalette {
    val Surface = Panel
}

object Aura {
    val Bright = Gold
}

object AuraIcon {
    /** A plain X drawn with two strokes. */
    val Close: ImageVector = ImageVector.Builder("Close", 24.dp, 24.dp, 24f, 24f)
        .path(stroke = SolidColor(Color.White), strokeLineWidth = 2f, strokeLineCap = StrokeCap.Round) {
            // In the 24×24 viewport, the strokes are the two diagonals inset 6 units from each
            // edge; the moveTo between them keeps them apart.
            moveTo(6f, 6f); lineTo(18f, 18f); moveTo(18f, 6f); lineTo(6f, 18f)
        }
        .build()
}

/** Interface text; labels go through AuraLanguage unless [localizeNumbers] is off (typed text). */
@Composable
fun Txt(
    text: String,
    size: Int = 14,
    color: Color = Color.White,
    modifier: Modifier = Modifier,
    bold: Boolean = false,
    maxLines: Int = Int.MAX_VALUE,
    max: Int = maxLines,
    sp: Int = size,
    strong: Boolean = false,
    good: Boolean = false,
    center: Boolean = false,
    localizeNumbers: Boolean = true,
) {
    // sp defaults to size and max defaults to maxLines, so either name works, and an explicit sp
    // or max wins; good overrides color, and bold or strong both give Bold.
    Text(
        if (localizeNumbers) AuraLanguage.text(text) else text,
        modifier,
        color = if (good) AuraGreen else color,
        fontSize = sp.sp,
        fontWeight = if (bold || strong) FontWeight.Bold else FontWeight.Normal,
        fontFamily = AuraFont,
        textAlign = if (center) TextAlign.Center else null,
        maxLines = max,
        overflow = TextOverflow.Ellipsis,
    )
}

/** A focusable pill; gold when selected, outlined when focused, dimmed when disabled. */
@Composable
fun Chip(
    text: String,
    selected: Boolean = false,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Focus is kept per chip so that the white border follows it across recompositions.
    val focused = remember { mutableStateOf(false) }
    // Clip comes before background so the fill is rounded, and padding comes last so the fill and
    // the click area span it; a disabled chip only dims its text and keeps the Panel fill.
    Txt(
        text,
        13,
        if (selected) Ink else if (enabled) Color.White else Muted,
        modifier
            .onFocusChanged { focused.value = it.isFocused }
            .clip(Round)
            .background(if (selected) Gold else Panel)
            .border(2.dp, if (focused.value) Color.White else Color.Transparent, Round)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        bold = selected,
        maxLines = 2,
    )
}
