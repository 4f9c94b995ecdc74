/*
 * Draws a team name as a styled wordmark. CountryWordmarkPolicy maps the name to a code, and an
 * empty code falls back to the plain name. For any other code, the label from
 * CountryWordmarkPolicy.label is coloured, given a typeface and sized by code. It is then
 * underlined with a short bar in a second colour chosen from the same code.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CountryTeamName(
    name: String,
    modifier: Modifier = Modifier,
) {
    val code = CountryWordmarkPolicy.code(name)!!
    // An empty code means no wordmark styling applies. The raw name is shown bold at size 11 over
    // up to two lines, and the early return skips all styling below.
    if (code.isEmpty()) {
        Box(modifier = modifier, contentAlignment = Alignment.Center) {
            Txt(
                name,
                11,
                bold = true,
                maxLines = 2,
            )
        }
        return
    }

    val label = CountryWordmarkPolicy.label(name)
    // Codes not listed here get white text. For example, "AR" takes the second colour and "FR"
    // falls through to white.
    val accent = when (code) {
        "MX", "NG", "DZ", "NE" -> Color(0xFF89E5A0)
        "UY", "AR" -> Color(0xFF8DDCFF)
        "ES", "PE", "MA", "CA", "CL", "GB-ENG" -> Color(0xFFFF7777)
        "VE", "CO", "EC", "BR" -> Color(0xFFFFDF3F)
        else -> Color.White
    }
    // Any code not listed reuses accent, so "ES" gets the same colour for its text and its bar,
    // while "UY" pairs its accent with a white bar.
    val rule = when (code) {
        "MX", "NG", "BR", "MA" -> Color(0xFF68D786)
        "CO", "VE", "EC" -> Color(0xFFFF6873)
        "NE" -> Color(0xFFFFB654)
        "UY", "AR" -> Color.White
        else -> accent
    }
    // No code appears in both sets, so a label is serif, italic or neither, never both.
    val serif = code in setOf("UY", "GB-ENG", "IT", "PT", "FR")
    val italic = code in setOf("AR", "BR", "MX", "CO", "MA")

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only "US" and "GB-NIR" shrink to 9sp. lineHeight stays 12sp for every code, so two-line
        // labels keep the same spacing. Serif labels also get 0.6sp letter spacing.
        Text(
            text = label,
            color = accent,
            fontSize = when (code) {
                "US", "GB-NIR" -> 9.sp
                else -> 12.sp
            },
            lineHeight = 12.sp,
            fontWeight = FontWeight.Black,
            fontFamily = if (serif) FontFamily.Serif else FontFamily.SansSerif,
            fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
            letterSpacing = if (serif) 0.6.sp else 0.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(2.dp))
        // A 42dp by 1dp bar sits centred under the label, painted in the rule colour.
        Box(
            modifier = Modifier
                .width(42.dp)
                .height(1.dp)
                .background(rule),
        )
    }
}
