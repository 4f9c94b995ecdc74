/*
 * Returns a callback that later passes the fixed code to engine.audioPreference.
 */
package com.sysalin.tv.aura

internal fun audioPreferenceChoice(engine: AuraEngine, code: String): () -> Unit =
    { engine.audioPreference(code) }
