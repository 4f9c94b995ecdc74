package com.sysalin.tv.aura

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.sysalin.tv.stubs.StubServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A match of the sports stand-in finds the portal stand-in's channel that carries it, and OK plays it. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ArenaSignalsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before fun stubs() = StubServer.ensureStarted()

    /** Runs off the main thread while the main looper turns, as the repository posts to it. */
    private fun <T> worker(block: suspend CoroutineScope.() -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async(block = block)
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        return runBlocking { job.await() }
    }

    @Test fun aMatchListsItsChannelAndOkPlaysIt() {
        val session = AuraSession(0, "demo", "demo1234")
        val library = AuraLibrary(context, session)
        val source = ArenaSource(AuraRepository(session, context), library, AuraEngine(context, session, library), owned = false)
        worker { coroutineScope { loadArenaScreen(source, ArenaData.today()) } }
        assertFalse(source.failed)
        val derby = worker { ArenaData.agenda(context, ArenaData.today())!! }.events.first { it.home == "Peñarol" }
        val signals = arenaSignals(derby, listOf(source), ArenaConfirmations(library))
        // The channel the backend lists for the match comes first; adult channels never show.
        assertEquals("VTV Plus", signals.first().channel.title)
        assertTrue(signals.none { LiveFolderPolicy.adult(it.folder) })

        val playing = mutableStateOf<ArenaSignal?>(null)
        val full = mutableStateOf(false)
        val ok = ArenaSignalPlayTap(signals.first(), derby, playing, mutableStateOf(""), full, mutableStateOf(listOf(source)), mutableStateOf(derby))
        ok()
        assertEquals("live:1101", source.engine.player!!.currentMediaItem!!.mediaId)
        assertFalse(full.value)
        // OK on the signal already playing opens the full player.
        ok()
        assertTrue(full.value)
    }
}
