package com.sysalin.tv.aura

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** Process-wide trailer owner state. */
object TrailerSessions {
    private val owners = TrailerOwners()
    private var revision by mutableIntStateOf(0)

    fun claim(token: Any) {
        owners.claim(token)
        // Bumping the revision makes every composable that read allows() recompose with the new
        // owner.
        revision += 1
    }

    fun release(owner: Any?) {
        owners.release(owner)
        revision += 1
    }

    fun allows(token: Any?): Boolean {
        // Reading the revision subscribes the caller to ownership changes.
        revision
        return owners.allows(token)
    }
}
