package com.sysalin.tv.aura

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the player's keys, its recovery and the Smart Switch rest on. */
class PlaybackRulesTest {
    /** BACK closes an overlay before the player; Left is the previous channel on live only; ↑↓ open channels or options. */
    @Test fun navigation() {
        val n = PlaybackNavigation.Action.values().associateBy { it.name }
        assertEquals(n["DISMISS_OVERLAY"], PlaybackNavigation.action(true, true, true, true, false))
        assertEquals(n["CLOSE_PLAYER"], PlaybackNavigation.action(false, false, false, true, false))
        assertEquals(n["PREVIOUS_CHANNEL"], PlaybackNavigation.action(true, true, false, false, true))
        assertEquals(n["NONE"], PlaybackNavigation.action(false, true, false, false, true))
        assertEquals(n["NONE"], PlaybackNavigation.action(true, true, true, false, true))
        assertEquals(n["SHOW_CHANNELS"], PlaybackNavigation.vertical(true, true, false, true, false))
        assertEquals(n["SHOW_OPTIONS"], PlaybackNavigation.vertical(true, false, false, false, true))
        assertEquals(n["SHOW_OPTIONS"], PlaybackNavigation.vertical(false, true, false, true, false))
        assertEquals(n["NONE"], PlaybackNavigation.vertical(false, false, false, true, false))
        assertEquals(n["NONE"], PlaybackNavigation.vertical(true, true, true, true, false))
    }

    /** Retries stop on a final 4xx and back off 0.5–4 s; a 403 reopens twice a minute; the format fallback skips refusals. */
    @Test fun recovery() {
        assertFalse(PlaybackRecovery.recoverable(2004, 403))
        assertTrue(PlaybackRecovery.recoverable(2004, 429))
        assertTrue(PlaybackRecovery.recoverable(2004, 500))
        assertFalse(PlaybackRecovery.recoverable(3001, 0))
        assertEquals(listOf(500L, 1000L, 2000L, 4000L, -1L), (0..4).map(PlaybackRecovery::delay))
        val reopen = LiveRequestRecovery()
        assertFalse(reopen.acquire(true, false, 403, 0))
        assertFalse(reopen.acquire(true, true, 500, 0))
        assertEquals(listOf(true, true, false, true), listOf(0L, 10_000L, 59_000L, 60_000L).map { reopen.acquire(true, true, 403, it) })
        assertEquals(3, reopen.total())
        assertEquals("ts", StreamFormatFallback.alternate("m3u8"))
        assertEquals("m3u8", StreamFormatFallback.alternate("ts"))
        assertTrue(StreamFormatFallback.eligible(true, false, 2004, 500))
        assertFalse(StreamFormatFallback.eligible(true, false, 2004, 403))
        assertFalse(StreamFormatFallback.eligible(true, true, 2004, 500))
        assertFalse(StreamFormatFallback.eligible(false, false, 2004, 500))
    }

    private fun channel(id: String, title: String) = AuraCatalog.Item(id, title, "", "m3u8", "11", "live", 0)

    /**
     * A saved route holds for its own account and unchanged channels; a switch is offered only for
     * the failed generation; two hops a chain, none back, a new chain after two minutes.
     */
    @Test fun smartSwitch() {
        val source = channel("1102", "TNT Sports")
        val backup = channel("5001", "TNT Sports HD")
        val route = JSONObject().put("confirmed", true)
            .put("source_account", SmartSwitchPolicy.account(1, "demo")).put("source_id", "1102").put("source_guard", SmartSwitchPolicy.guard(source))
            .put("target_service", 0).put("target_account", SmartSwitchPolicy.account(0, "plus")).put("target_id", "5001").put("target_guard", SmartSwitchPolicy.guard(backup))
        assertTrue(SmartSwitchPolicy.valid(route, 1, "demo", source))
        assertFalse(SmartSwitchPolicy.valid(route, 1, "otro", source))
        assertFalse(SmartSwitchPolicy.valid(route, 1, "demo", channel("1102", "TNT Sports 2")))
        assertTrue(SmartSwitchPolicy.target(route, 0, "plus", backup))
        assertFalse(SmartSwitchPolicy.target(route, 1, "plus", backup))
        assertTrue(SmartSwitchPolicy.canOffer(4, 4, 4, true, true))
        assertFalse(SmartSwitchPolicy.canOffer(3, 4, 3, true, true))
        assertFalse(SmartSwitchPolicy.canOffer(4, 4, -1, true, true))
        assertFalse(SmartSwitchPolicy.canOffer(4, 4, 4, false, true))
        val budget = SmartSwitchPolicy.Budget()
        assertTrue(budget.take("A", "B", 0))
        assertFalse(budget.allows("B", "A", 1_000))
        assertTrue(budget.take("B", "C", 1_000))
        assertFalse(budget.take("C", "D", 2_000))
        assertTrue(budget.take("C", "D", 123_000))
        // A query that is also a country alias ("esp") is searched as typed, not dropped into a match of every channel.
        assertEquals(listOf("ESPN"), ChannelSearchIndex(listOf(source, channel("7001", "ESPN")), "").search("esp").map { it.title })
        // Variants of one channel come best quality first, untagged last.
        val variants = listOf(channel("7002", "ESPN SD"), channel("7003", "ESPN"), channel("7004", "ESPN 4K"), channel("7005", "ESPN HD"))
        assertEquals(listOf("ESPN 4K", "ESPN HD", "ESPN SD", "ESPN"), ChannelSearchIndex(variants, "").search("espn").map { it.title })
    }
}
