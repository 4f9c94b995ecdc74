/*
 * Sends begin, step and end events for remote motion, each stamped with uptime milliseconds, to
 * one shared RemoteIdlePolicy.
 */
package com.sysalin.tv.aura

import android.os.SystemClock
import kotlinx.coroutines.delay

object RemoteMotion {
    private val state=RemoteIdlePolicy()
    fun begin(token:Any){state.begin(token,SystemClock.uptimeMillis())}
    fun step(){state.step(SystemClock.uptimeMillis())}
    fun end(token:Any){state.end(token,SystemClock.uptimeMillis())}
    /**
     * Checks the policy every 50 ms until it reports idle, and returns at once if it is already
     * idle.
     */
    suspend fun awaitIdle(){while(!state.idle(SystemClock.uptimeMillis()))delay(50L)}
}
