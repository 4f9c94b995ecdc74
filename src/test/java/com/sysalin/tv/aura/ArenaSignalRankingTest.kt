package com.sysalin.tv.aura

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** How a match's channels are found and ranked: EventSearch, SignalIndex and ArenaPolicy. */
class ArenaSignalRankingTest {
    private val folders = mapOf("11" to "UY | Deportes", "15" to "US | Sports", "18" to "Eventos en vivo", "19" to "Adultos +18")
    private fun live(id: String, title: String, folder: String) = AuraCatalog.Item(id, title, "", "m3u8", folder, "live", 0L)
    private val items = listOf(
        live("1", "Evento 2: Peñarol vs Nacional", "18"),
        live("2", "VTV Plus", "11"),
        live("3", "Peñarol TV", "11"),
        live("4", "Peñarol vs Nacional", "19"),
        live("5", "Evento 3", "18"),
        live("6", "ESPN HD", "15"),
        live("7", "ESPN 2", "15"),
    )

    @Test fun rankingOfSignals() {
        val hits = EventSearch.Index(items, folders)
            .find(EventSearch.pair("Peñarol", "Nacional"), emptySet(), mapOf("2" to "Fútbol: Peñarol vs Nacional"))
        // Title, then guide mention, then one team's name, then the events folder; never the adult one.
        assertEquals(listOf("1" to 5, "2" to 6, "3" to 40, "5" to 60), hits.map { it.item.id to it.rank })
        assertEquals(EventSearch.Kind.EPG, hits[1].kind)

        // Same event first for an event title; a channel's own family (ESPN) otherwise.
        val index = SignalIndex(items, folders)
        assertEquals("1", index.find(items[0]).first().entry.item.id)
        assertTrue(index.find(items[0]).none { it.entry.item.id == "4" })
        assertEquals(listOf("6", "7"), index.find(items[5]).map { it.entry.item.id })

        // Channel keys drop quality and country tags; confirmations and live data expire.
        assertEquals(ArenaPolicy.channelKey("ESPN2 HD"), ArenaPolicy.channelKey("ESPN 2"))
        assertFalse(ArenaPolicy.sameChannel("HD", "SD"))
        val now = 1_800_000_000_000L
        assertTrue(ArenaPolicy.liveFresh(now - 299_000L, now))
        assertFalse(ArenaPolicy.liveFresh(now - 301_000L, now))
        assertTrue(ArenaPolicy.canAutoplay(true, now - 3_600_000L, now - 3_600_000L, now, true))
        assertFalse(ArenaPolicy.canAutoplay(true, now - 9 * 3_600_000L, now - 9 * 3_600_000L, now, true))
    }
}
