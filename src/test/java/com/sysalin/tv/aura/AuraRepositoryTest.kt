/*
 * Tests of AuraRepository against StubServer for the account demo on service 1. Each repository
 * call runs inside turningMainLooper. Categories and items are checked per type. CatalogSnapshot
 * files in cacheDir are written directly to tell a disk read apart from a portal load. Further
 * tests cover hidden folders that survive a new repository, search ranking, details of a movie and
 * a series, and refreshLive publishing into catalogStream.
 */
package com.sysalin.tv.aura

import com.sysalin.tv.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The repository against the stand-in portal (stubs/data/portal.json, account demo on service 1). */
@RunWith(RobolectricTestRunner::class)
class AuraRepositoryTest {
    /**
     * A getter, so each use reads the current application.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private val session = AuraSession(1, "demo", "demo1234")

    @Before fun server() = StubServer.ensureStarted()


    private fun titles(rows: List<AuraCatalog.Item>) = rows.map { it.title }

    @Test fun categoriesAndItemsOfEachType() {
        val repo = AuraRepository(session, context)
        turningMainLooper {
            assertEquals("UY | Uruguay", repo.categories("live").first().name)
            // The portal holds 13 live items in total, the same count refreshLive must publish
            // below.
            assertEquals(13, repo.items("live").size)
            val drama = repo.categories("series").first { it.name == "Series | Drama" }
            assertEquals(listOf("Breaking Bad"), titles(repo.items("series", drama.id)))
            val movies = repo.items("movies")
            assertTrue(movies.all { it.type == "movies" })
            assertEquals(8, movies.size)
        }
    }

    @Test fun snapshotIsReadAfterRestart() {
        val movies = turningMainLooper { AuraRepository(session, context).items("movies") }
        val saved = { CatalogSnapshot.savedAt(context.cacheDir, 1, "demo", "demo1234", "movies") }
        // The snapshot is written after items returns, so this polls every 10 ms until savedAt is
        // non-zero; there is no time limit.
        while (saved() == 0L) Thread.sleep(10)
        // Mark the disk copy, so a load that reads it is told apart from one that asks the portal.
        CatalogSnapshot.write(context.cacheDir, 1, "demo", "demo1234", "movies", movies.drop(1))
        val restarted = turningMainLooper { AuraRepository(session, context).items("movies") }
        assertEquals(titles(movies.drop(1)), titles(restarted))
        // Past two hours the copy is no longer fresh, so a load after the next restart asks the portal.
        context.cacheDir.walk().filter { it.name.endsWith("-movies.gz") }.forEach { it.setLastModified(it.lastModified() - 3 * 60 * 60 * 1000) }
        assertEquals(titles(movies), titles(turningMainLooper { AuraRepository(session, context).items("movies") }))
    }

    @Test fun hiddenFoldersLeaveListsAndStayAfterRestart() {
        val repo = AuraRepository(session, context)
        // Maps a catalog type to the folder ids to hide; here live folder 19.
        repo.saveFolders(mapOf("live" to setOf("19")))
        turningMainLooper {
            assertTrue(repo.categories("live").none { it.id == "19" })
            assertTrue("Canal Adultos" !in titles(repo.items("live")))
        }
        // A new repository still reports folder 19, so the choice is stored, not only held in
        // memory.
        assertEquals(setOf("19"), AuraRepository(session, context).hiddenChoices("live"))
    }

    @Test fun searchRanksPrefixesBeforeInnerMatches() {
        val repo = AuraRepository(session, context)
        val found = turningMainLooper { repo.search(repo.items("live") + repo.items("movies"), "tel") }
        // "Teledoce HD" and "Telefe HD" start with "tel"; "Interestelar" only contains it, so it
        // comes last.
        assertEquals(listOf("Teledoce HD", "Telefe HD", "Interestelar"), titles(found))
    }

    @Test fun detailsOfAMovieAndASeries() {
        val repo = AuraRepository(session, context)
        turningMainLooper {
            val movie = repo.items("movies").first { it.title == "Interestelar" }
            assertEquals("157336", repo.details(movie).getJSONObject("info").optString("tmdb_id"))
            val series = repo.items("series").first { it.title == "Breaking Bad" }
            val episodes = EpisodeSequence.flatten(repo.details(series), series)
            assertEquals(5, episodes.size)
            // An episode leads back to its series' whole sequence.
            assertEquals(titles(episodes), titles(repo.sequence(episodes[3])))
        }
    }

    @Test fun refreshLivePublishesTheNewCatalog() {
        val old = AuraCatalog.Item("1", "Canal viejo", "", "m3u8", "10", "live", 0L)
        CatalogSnapshot.write(context.cacheDir, 1, "demo", "demo1234", "live", listOf(old))
        val repo = AuraRepository(session, context)
        // With a snapshot on disk, the first load returns its single stale channel.
        assertEquals(listOf("Canal viejo"), titles(turningMainLooper { repo.items("live") }))
        turningMainLooper { repo.refreshLive() }
        val state = repo.catalogStream("live").value
        assertTrue(state.complete)
        assertEquals(13, state.rows.size)
        assertTrue(repo.lastRefresh > 0)
        // A new repository reads the same lastRefresh, so the time is persisted.
        assertEquals(repo.lastRefresh, AuraRepository(session, context).lastRefresh)
    }
}
