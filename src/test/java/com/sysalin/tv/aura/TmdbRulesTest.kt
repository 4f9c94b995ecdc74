/*
 * Tests the TMDB rules on their own, using JSON rows shaped like TMDB results and catalog items
 * made by item, and tests the explorer through an AuraRepository talking to StubServer. item fixes
 * every other Item field, so only the id, title, TMDB id and type vary between cases. row sets
 * both the movie and the series keys for title and date, so one row works for either media type.
 * Repository calls go through turningMainLooper because they resume on the main looper, which this
 * test thread must keep turning.
 */
package com.sysalin.tv.aura

import com.sysalin.tv.stubs.StubServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the TMDB jobs rest on: linking TMDB rows to catalog titles, the explorer's requests, upcoming releases. */
@RunWith(RobolectricTestRunner::class)
class TmdbRulesTest {
    @Before fun server() = StubServer.ensureStarted()


    /**
     * The last argument is the item's TMDB id; an empty string means the item has none.
     */
    private fun item(id: String, title: String, tmdb: String = "", type: String = "movies") =
        AuraCatalog.Item(id, title, "", "mp4", "1", type, 0, "", "", "", tmdb)

    private fun row(id: Int, title: String, date: String, media: String = "movie") =
        JSONObject().put("id", id).put("media_type", media).put("title", title).put("name", title).put("release_date", date).put("first_air_date", date)

    /** A TMDB id decides by itself; without ids a unique title with its year links; two such titles, a series or an adult row don't. */
    @Test fun trendLinking() {
        val dune = row(693134, "Dune", "2024-02-27")
        val byId = item("1", "Otra cosa", "693134")
        // The matching TMDB id wins, even though that title differs and a title match is listed
        // first.
        assertSame(byId, TrendLinkPolicy.choose(dune, listOf(item("2", "Dune (2024)"), byId), emptyMap()))
        val byTitle = item("2", "Dune (2024)")
        // Without ids, only "Dune (2024)" fits the row's 2024 date; "Dune (2021)" and the bare
        // "Dune" don't.
        assertSame(byTitle, TrendLinkPolicy.choose(dune, listOf(byTitle, item("3", "Dune (2021)"), item("4", "Dune")), emptyMap()))
        // Two titles that match the same name and year, even when their case differs, leave the
        // choice open, so none is linked.
        assertNull(TrendLinkPolicy.choose(dune, listOf(byTitle, item("5", "DUNE (2024)")), emptyMap()))
        // An item with a different TMDB id is not linked by its title alone.
        assertNull(TrendLinkPolicy.choose(dune, listOf(item("6", "Dune (2024)", "999")), emptyMap()))
        assertSame(byTitle, TrendLinkPolicy.choose(dune, listOf(item("6", "Dune (2024)", "999"), byTitle), mapOf("6" to "1")))
        assertNull(TrendLinkPolicy.choose(dune, listOf(item("7", "Dune (2024)", type = "series")), emptyMap()))
        // The row is copied through toString, so adding "adult" leaves dune unchanged for the
        // cases above.
        assertNull(TrendLinkPolicy.choose(JSONObject(dune.toString()).put("adult", true), listOf(byId), emptyMap()))
    }

    /** Only releases after today, from a country the list names, are upcoming. */
    @Test fun upcomingReleases() {
        fun release(date: String, vararg countries: String) = JSONObject().put("release_date", date).put("origin_country", JSONArray(countries.toList()))
        // Dates are compared with today, given as the second argument. JP with MX passes here
        // while JP alone fails in a later case, so MX is the country that counts.
        assertTrue(UpcomingPolicy.include(release("2026-12-18", "JP", "MX"), "2026-12-17"))
        assertFalse(UpcomingPolicy.include(release("2026-12-17", "US"), "2026-12-17"))
        assertFalse(UpcomingPolicy.include(release("2027-01-05", "JP"), "2026-12-17"))
        // A row with no origin_country is never upcoming.
        assertFalse(UpcomingPolicy.include(JSONObject().put("release_date", "2027-01-05"), "2026-12-17"))
    }

    /** The explorer's requests against the worker: filters, an actor's titles, trending, each linked to the portal's titles by TMDB id. */
    @Test fun explorerRequests() {
        val repo = AuraRepository(AuraSession(1, "demo", "demo1234"), RuntimeEnvironment.getApplication())
        // Loads the movie and series catalogs first; the explorer links TMDB rows to these titles.
        turningMainLooper { repo.items("movies"); repo.items("series") }
        val sciFi = turningMainLooper { repo.discovery.discover("movies", DiscoverFilters(genre = "878", sort = "rating")) }
        // publicRows keeps all four TMDB rows in order, while items holds only the three that have
        // a catalog title.
        assertEquals(listOf(27205, 157336, 603, 693134), sciFi.publicRows.map { it.getInt("id") })
        assertEquals(listOf("El origen", "Interestelar", "Matrix"), sciFi.items.map { it.title })
        val short = turningMainLooper { repo.discovery.discover("movies", DiscoverFilters(duration = "short")) }
        assertEquals(listOf("Toy Story"), short.items.map { it.title })
        // single() fails unless the search finds exactly one person.
        val keanu = turningMainLooper { repo.discovery.people("keanu") }.single()
        assertEquals(listOf("Matrix"), turningMainLooper { repo.discovery.actor(keanu.id) }.items.map { it.title })
        val week = turningMainLooper { repo.discovery.trending("week", "series") }
        assertEquals(listOf(66732, 1396, 70523, 94605), week.publicRows.map { it.getInt("id") })
        assertEquals(listOf("Breaking Bad", "Dark"), week.items.map { it.title })
        assertEquals(listOf(1100001, 1100002), turningMainLooper { repo.discovery.upcoming() }.publicRows.map { it.getInt("id") })
    }
}
