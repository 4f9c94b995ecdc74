/*
 * Builds a deferred callback; nothing reaches the engine until it is invoked.
 */
package com.sysalin.tv.aura

internal fun audioPreferenceOption(
    engine: AuraEngine,
    code: String,
): () -> Unit = { engine.audioPreference(code) }
