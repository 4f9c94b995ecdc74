/*
 * Draws one fixed-width scoreboard card for a SportsEvent, with MatchCardTeam drawing each team
 * line beneath the status line. The card tracks its own focus in local state to switch its border
 * to Gold, and a click calls open. The event's state string picks the status text, its colour and
 * whether scores are shown.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

/**
 * One scoreboard match: league (when asked), state or kick-off time, both teams with their logos
 * and the score. OK calls open.
 */
@Composable
fun MatchCard(event: SportsEvent, showLeague: Boolean, open: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // The values in and post get fixed texts. Any other value, including pre, falls back to the
    // local kick-off time.
    val state = when (event.state) {
        "in" -> "EN VIVO · ${event.status}"
        "post" -> "Finalizado"
        else -> event.localTime()
    }
    // onFocusChanged sits before clickable, so it observes the focus state of the focus target
    // that clickable adds.
    Column(
        Modifier.width(240.dp).clip(Round).background(Panel).border(2.dp, if (focused) Gold else Color.Transparent, Round)
            .onFocusChanged { focused = it.isFocused }.clickable(onClick = open).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Txt(if (showLeague) "${event.league} · $state" else state, 11, if (event.state == "in") Gold else Muted, maxLines = 1)
        // Scores are blanked before kick-off: for state pre, takeIf yields null and orEmpty turns
        // it into an empty string.
        MatchCardTeam(event.home, event.homeLogo, event.homeScore.takeIf { event.state != "pre" }.orEmpty())
        MatchCardTeam(event.away, event.awayLogo, event.awayScore.takeIf { event.state != "pre" }.orEmpty())
    }
}

@Composable
private fun MatchCardTeam(name: String, logo: String, score: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A missing logo is replaced by a spacer of the same 22 dp, so the names stay aligned
        // across cards.
        if (logo.isNotBlank()) AsyncImage(logo, null, Modifier.size(22.dp)) else Spacer(Modifier.size(22.dp))
        Txt(name, 14, bold = true, maxLines = 1, modifier = Modifier.width(160.dp))
        Txt(score, 14, Gold, bold = true)
    }
}
