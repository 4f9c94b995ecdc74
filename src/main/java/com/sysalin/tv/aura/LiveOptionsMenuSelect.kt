/*
 * Requests the title menu for a channel by storing a TitleMenuRequest that pairs it with the given
 * opening policy in recentMenu.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import com.sysalin.tv.aura.AuraCatalog.Item

internal class LiveOptionsMenuSelect(
    private val channel: Item,
    private val recentMenu: MutableState<TitleMenuRequest?>,
) : (OpeningSelectPolicy) -> Unit {
    override fun invoke(opening: OpeningSelectPolicy) {
        recentMenu.value = TitleMenuRequest(channel, opening)
    }
}
