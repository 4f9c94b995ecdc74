/*
 * Draws one rounded team row: a coloured background with a light gradient and diagonal stripe
 * texture, a badge or initials on the left, and the team name or a Uruguay wordmark beside it. The
 * badge URL is loaded by Coil, and a successful load stores the image in shared state. That state
 * restarts the colour producer, which samples the badge pixels off the main thread and replaces
 * the policy fallback colour for club rows. The text colour is then derived from whichever
 * background colour is current.
 */
package com.sysalin.tv.aura

import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.toBitmap
import com.sysalin.tv.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ArenaJerseyRow(name: String, badge: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val national = JerseyStylePolicy.national(name)
    // Keyed on the badge, so a new badge URL clears the stored image and the row falls back to the
    // policy colour until the new image loads.
    val bitmap = remember(badge) { mutableStateOf<coil3.Image?>(null) }
    val request = remember(context, badge) {
        // Hardware bitmaps cannot have their pixels read back, so hardware decoding is turned off
        // for the toBitmap and getPixels sampling below.
        ImageRequest.Builder(context).data(badge).size(128).allowHardware(false).build()
    }
    val fallback = JerseyStylePolicy.primary(name)
    // Club rows take their colour from the loaded badge; national rows keep the policy colour.
    val color by produceState(fallback, name, bitmap.value) {
        // Resetting first means a colour taken from an earlier badge never outlives a change of
        // name or image.
        value = fallback
        if (!national) bitmap.value?.let {
            value = withContext(Dispatchers.Default) {
                // Downscaling to 64×64 caps the sample at 4096 pixels, whatever the decoded size.
                val source = it.toBitmap(64, 64)
                val pixels = IntArray(source.width * source.height)
                source.getPixels(pixels, 0, source.width, 0, 0, source.width, source.height)
                JerseyStylePolicy.dominant(pixels, fallback)
            }
        }
    }
    // The text and initials colour follows the background, so it changes too when the badge colour
    // arrives.
    val foreground = Color(JerseyStylePolicy.foreground(color))
    // Also keyed on the badge, so a new URL retries loading after an earlier failure.
    val failed = remember(badge) { mutableStateOf(false) }
    BoxWithConstraints(modifier.clip(RoundedCornerShape(5.dp)).background(Color(color))) {
        val narrowWidth = maxWidth < 150.dp
        val narrowHeight = maxHeight < 36.dp
        // Either limit triggers the small size. A 140dp-wide row gets 12sp, and a row 200dp wide
        // and 40dp tall gets 16sp.
        val nameSize = if (narrowWidth || narrowHeight) 12 else 16
        Canvas(Modifier.fillMaxSize()) {
            drawRect(Brush.horizontalGradient(listOf(
                Color.White.copy(alpha = 0.10f),
                Color.Transparent,
                Color.Black.copy(alpha = 0.14f),
            )))
            val step = 5.dp.toPx()
            // The stripes run at 45° from (x, 0) to (x + height, height). Starting at -height
            // makes the first stripe end at the bottom-left corner, so the left edge is covered
            // too.
            var x = -size.height
            while (x < size.width) {
                drawLine(
                    color = Color.White.copy(alpha = 0.045f),
                    start = Offset(x, 0f),
                    end = Offset(x + size.height, size.height),
                    strokeWidth = 0.5.dp.toPx(),
                )
                x += step
            }
        }
        Row(
            Modifier.fillMaxSize().padding(horizontal = 5.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.width(if (narrowWidth) 25.dp else 32.dp).fillMaxHeight(),
                contentAlignment = Alignment.Center,
            ) {
                // With a blank badge or a failed load, the first two characters after trimming
                // stand in. For example, " Boca" shows "BO". Locale.ROOT keeps the upper-casing
                // the same on every device locale.
                if (badge.isNotBlank() && !failed.value) AsyncImage(
                    model = request,
                    contentDescription = "$name badge",
                    onSuccess = { success -> bitmap.value = success.result.image },
                    onError = { failed.value = true },
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                ) else Text(
                    name.trim().take(2).uppercase(java.util.Locale.ROOT),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    color = foreground.copy(alpha = 0.8f),
                )
            }
            val wordmarkCode = CountryWordmarkPolicy.code(name)
            // National rows show the wordmark policy label, and club rows show the name unchanged.
            val displayName = if (national) CountryWordmarkPolicy.label(name) else name
            // Only names that map to "UY" get the drawable wordmark, tinted with the foreground
            // colour. Every other name is drawn as text.
            if (wordmarkCode == "UY") {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Image(
                        painter = painterResource(R.drawable.aura_uruguay_wordmark),
                        contentDescription = displayName,
                        modifier = Modifier.fillMaxWidth()
                            .height(
                                when {
                                    displayName != "URUGUAY" && narrowHeight -> 13.dp
                                    displayName != "URUGUAY" -> 19.dp
                                    narrowHeight -> 20.dp
                                    else -> 29.dp
                                },
                            ),
                        contentScale = ContentScale.Fit,
                        colorFilter = ColorFilter.tint(foreground),
                    )
                    if (displayName != "URUGUAY") {
                        // The caption is the label with a leading "URUGUAY" removed. A label such
                        // as "URUGUAY U20" shows "U20", and a label without that prefix shows in
                        // full.
                        Text(
                            text = displayName.removePrefix("URUGUAY").trim(),
                            color = foreground,
                            fontSize = 8.sp,
                            maxLines = 1,
                        )
                    }
                }
            } else {
                val condensedFont = FontFamily(Typeface.create("sans-serif-condensed", Typeface.BOLD))
                // The line height is one sp above the font size, for example 17sp for 16sp text.
                // This keeps up to two bold condensed lines tight, and longer names end in an
                // ellipsis.
                Text(
                    displayName,
                    Modifier.weight(1f),
                    color = foreground,
                    fontSize = nameSize.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = condensedFont,
                    lineHeight = (nameSize + 1).sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
