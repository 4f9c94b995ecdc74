/*
 * Shows a modal action sheet: AuraDialog hosts a rounded dark card whose Column stacks a bold
 * title above the caller's content, and dismiss requests go to the caller's close lambda.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/**
 * Floating action sheet — compact translucent dark card.
 */
@Composable
fun CompactActionWindow(title: String, close: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    AuraDialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Width is 86% of the available width, capped at 440dp: 400dp gives 344dp, 1000dp gives
        // 440dp. Clip precedes background so the fill follows the rounded corners.
        Column(
            Modifier
                .widthIn(max = 440.dp)
                .fillMaxWidth(0.86f)
                .heightIn(max = 440.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xF20B1018))
                .border(1.dp, Color.White.copy(alpha = 0.55f), RoundedCornerShape(16.dp)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Txt(title, 18, bold = true, maxLines = 2, center = false)
            // Content children share the title's 10dp spacing.
            content()
        }
    }
}
