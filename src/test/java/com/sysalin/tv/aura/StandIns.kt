package com.sysalin.tv.aura

import android.os.Looper
import com.sysalin.tv.stubs.StubServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * Starts the stand-in server (once per JVM) for tests that reach the app's outside hosts. A first bitmap is made on
 * this thread: Robolectric's native graphics abort the JVM when a decoder thread (Coil's) is the first to load them.
 */
fun standIns() {
    android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
    StubServer.ensureStarted()
}

/** Runs [block] off the main thread and returns its result; the repository resumes on the main looper, so this thread keeps it turning meanwhile. */
fun <T> turningMainLooper(block: suspend CoroutineScope.() -> T): T {
    val job = CoroutineScope(Dispatchers.IO).async { block() }
    while (!job.isCompleted) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return runBlocking { job.await() }
}
