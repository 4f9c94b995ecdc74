package com.sysalin.tv.aura

import android.os.Looper
import com.sysalin.tv.stubs.StubServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Starts the stand-in server (once per JVM) for tests that reach the app's outside hosts. */
fun standIns() = StubServer.ensureStarted()

/**
 * Runs a suspend call off the test's main thread and keeps the main looper turning meanwhile, as
 * the app's code hops back to Dispatchers.Main (progress, state) while it works.
 */
fun <T> await(block: suspend () -> T): T {
    val job = CoroutineScope(Dispatchers.IO).async { block() }
    while (!job.isCompleted) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return runBlocking { job.await() }
}
