package com.sysalin.tv.aura

import com.sysalin.tv.stubs.StubServer

/** Starts the stand-in server (once per JVM) for tests that reach the app's outside hosts. */
fun standIns() = StubServer.ensureStarted()
