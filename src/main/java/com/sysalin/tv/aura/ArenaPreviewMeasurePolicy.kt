/*
 * Lays out two children: the details child at index 1 is measured first at the full available
 * width, then the media child at index 0 gets a fixed 16:9 size whose width comes from the room
 * the details leave. Media is centered horizontally at the top, and details follow 5 dp below it.
 */
package com.sysalin.tv.aura

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

internal object ArenaPreviewMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        val detailsMeasureConstraints = constraints.copy(
            minWidth = constraints.maxWidth,
            minHeight = 0
        )
        // Details are measured first because their height is an input to the media width.
        val detailsPlaceable = measurables[1].measure(detailsMeasureConstraints)

        val mediaSpacing = 5.dp.roundToPx()
        val mediaWidth = ArenaPreviewLayout
            .widthAfterDetails(
                constraints.maxWidth.toFloat(),
                constraints.maxHeight.toFloat(),
                detailsPlaceable.height.toFloat(),
                mediaSpacing.toFloat()
            )
            .toInt()
        // For example, a width of 1600 px gives a height of 900 px, and toInt drops any fraction.
        val mediaHeight = (mediaWidth * 9f / 16f).toInt()

        val mediaPlaceable = measurables[0].measure(
            Constraints.fixed(
                width = mediaWidth,
                height = mediaHeight
            )
        )

        // The layout always takes the full maximum width and height, whatever the children
        // measure.
        return layout(constraints.maxWidth, constraints.maxHeight) {
            mediaPlaceable.placeRelative(
                x = (constraints.maxWidth - mediaWidth) / 2,
                y = 0
            )
            detailsPlaceable.placeRelative(
                x = 0,
                y = mediaHeight + mediaSpacing
            )
        }
    }
}
