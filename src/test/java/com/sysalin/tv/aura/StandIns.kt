package com.sysalin.tv.aura

import com.sysalin.tv.stubs.StubServer

/**
 * Starts the stand-in server (once per JVM) for tests that reach the app's outside hosts. A first bitmap is made on
 * this thread: Robolectric's native graphics abort the JVM when a decoder thread (Coil's) is the first to load them.
 */
fun standIns() {
    android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
    StubServer.ensureStarted()
}
