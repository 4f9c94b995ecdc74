/*
 * Chooses the action taken when a channel is activated.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.State
import com.sysalin.tv.aura.AuraCatalog.Item

internal class LiveChannelActivate(
    private val current: Item?,
    private val channel: Item,
    private val full: () -> Unit,
    private val engine: AuraEngine,
    private val visible: State<List<Item>>,
) : () -> Unit {
    override fun invoke() {
        when {
            // Channels are matched by id, so a null current never matches and the channel plays
            // with the visible list as read at call time.
            current?.id == channel.id -> full()
            else -> engine.play(channel, visible.value)
        }
    }
}
