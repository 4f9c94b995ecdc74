/*
 * Draws one tappable, focusable channel row for a lazy list, picked from items by index. The row
 * whose id matches current gets channelFocus, so other code can move focus to it. A local flag
 * records focus and picks the gradient shades. A click passes the row's item and
 * engine.channelItems to engine.play.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class ChannelItemContent(
    private val items: List<AuraCatalog.Item>,
    private val current: AuraCatalog.Item,
    private val channelFocus: FocusRequester,
    private val engine: AuraEngine
) {
    @Composable
    fun Content(scope: LazyItemScope, i: Int) {
        // An index outside items throws here.
        val item = items[i]
        // The focus flag is kept per row across recompositions. It only changes the background:
        // white alpha .15 when focused and .03 otherwise; black alpha .46 when focused, .35 for
        // the current item and .14 for any other.
        val f = remember { mutableStateOf(false) }
        // clip comes before background so the gradient gets rounded corners. padding comes after
        // clickable, so the whole 150x48 area takes clicks.
        Row(
            modifier = Modifier
                .then(if (item.id == current.id) Modifier.focusRequester(channelFocus) else Modifier)
                .width(150.dp)
                .height(48.dp)
                .onFocusChanged { f.value = it.isFocused }
                .clip(RoundedCornerShape(10.dp))
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.White.copy(if (f.value) .15f else .03f),
                            Color.Black.copy(if (f.value) .46f else if (item.id == current.id) .35f else .14f)
                        )
                    )
                )
                .auraFocusLight()
                .clickable { engine.play(item, engine.channelItems) }
                .padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ChannelLogo(item, Modifier.width(38.dp).height(30.dp))
            // weight(1f) fills the width left over by the logo and the badge, which keeps the
            // badge at the right end.
            Txt(LiveFolderPolicy.channel(item.title), 11, bold = true, maxLines = 2, modifier = Modifier.weight(1f))
            val q = LiveFolderPolicy.quality(item.title)
            // A badge appears only when quality returns non-blank text. The border is applied
            // before the 3dp padding, so it surrounds the padded text.
            if (q.isNotBlank()) Txt(q, 8, maxLines = 1, modifier = Modifier.border(0.7.dp, Color.White.copy(.6f), RoundedCornerShape(4.dp)).padding(3.dp))
        }
    }
}
