/*
 * Tracks whether playback is in the foreground and holds weak references to registered engines.
 * Because the references are weak, leave can suspend each engine still alive without keeping any
 * engine from being collected.
 */
package com.sysalin.tv.aura

import java.lang.ref.WeakReference

object PlaybackVisibility {
    private val engines = mutableListOf<WeakReference<AuraEngine>>()

    var foreground = true
        private set

    internal fun register(engine: AuraEngine) {
        // Drop engines that have already been collected.
        engines.removeAll { it.get() == null }
        engines.add(WeakReference(engine))
    }

    fun enter() {
        foreground = true
    }

    fun leave() {
        foreground = false
        engines.mapNotNull { it.get() }.forEach { it.suspendPlayback() }
        // Removes references that were cleared after registration.
        engines.removeAll { it.get() == null }
    }
}
