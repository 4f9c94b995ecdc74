/*
 * Tests of the sports data layer (ArenaData, loadArenaAgendas, eventRows) on SDK 35 against
 * StubServer, outside any UI. The agenda test passes fresh Compose state holders and reads the
 * results back from them. The team test edits the cache file under cacheDir between calls to tell
 * a cached answer from a fetched one.
 */
package com.sysalin.tv.aura

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.sysalin.tv.stubs.StubServer
import java.io.File
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The sports data layer against the stand-in backend (stubs/data/sports.json). */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ArenaDataTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * The backend must be up before any ArenaData call.
     */
    @Before fun stubs() = StubServer.ensureStarted()

    @Test fun todaysAgendaFromTheBackend() = runBlocking {
        val ui = ArenaUiState()
        val snapshots = mutableStateOf<List<ArenaSnapshot>>(emptyList())
        val error = mutableStateOf<String?>(null)
        // coroutineScope returns only after every coroutine started inside it has finished, so the
        // state holders are final when the asserts run.
        coroutineScope {
            loadArenaAgendas(ArenaData.window(ui.tab, false), Semaphore(3), context, ui, mutableIntStateOf(0), snapshots, error)
        }
        assertNull(error.value)
        // Rows carry derived fields prefixed with an underscore; _state "in" marks a match in
        // progress and _label its caption.
        val rows = eventRows(snapshots.value, ArenaData.today())
        val derby = rows.first { it.optString("_home") == "Peñarol" }
        assertEquals("in", derby.optString("_state"))
        assertTrue(derby.optString("_label"), derby.optString("_label").startsWith("EN VIVO · "))
        // Live first; the four matches of today (sports.json, "day": 0), none of another day.
        assertEquals("in", rows.first().optString("_state"))
        assertEquals(4, rows.size)
    }

    @Test fun countryNarrowsTheLeagues() = runBlocking {
        val soccer = ArenaData.leagues("Soccer")
        val uruguay = ArenaData.leagues("Soccer", "UY")
        assertTrue(soccer.size > 1 && soccer.all { it.sport == "Soccer" })
        // Passing the country code UY leaves a single league out of all the soccer ones.
        assertEquals(listOf("Uruguayan Primera Division"), uruguay.map { it.name })
    }

    @Test fun teamCacheIsReusedForFiveMinutes() = runBlocking {
        // The first call writes this file, named after the team id, into cacheDir.
        val file = File(context.cacheDir, "arena-team-134401.json")
        assertEquals("Peñarol", ArenaData.team(context, "134401")!!.name)
        // A cached reply younger than five minutes answers without the backend.
        val saved = JSONObject(file.readText())
        saved.getJSONObject("team").put("name", "Peñarol (guardado)")
        file.writeText(saved.toString())
        assertEquals("Peñarol (guardado)", ArenaData.team(context, "134401")!!.name)
        // An older one is fetched again.
        file.writeText(saved.put("savedAt", System.currentTimeMillis() - 301_000L).toString())
        assertEquals("Peñarol", ArenaData.team(context, "134401")!!.name)
    }
}
