/*
 * Selects a sport bucket by storing it as the PPV league, clearing the query and scrolling the
 * channel list back to the top.
 */
package com.sysalin.tv.aura

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LiveSportBucketAction(
    private val bucket: String,
    private val ui: LiveUiState,
    private val scope: CoroutineScope,
    private val ppvState: LiveUiState,
) : () -> Unit {
    override fun invoke() {
        ppvState.ppvLeague = bucket
        ui.query = ""
        scope.launch { ui.channelScroll.scrollToItem(0) }
    }
}
