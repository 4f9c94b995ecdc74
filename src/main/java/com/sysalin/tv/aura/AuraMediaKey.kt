/*
 * Exposes the engine's mediaKey handler as a plain Int-to-Boolean function.
 */
package com.sysalin.tv.aura

internal fun auraMediaKey(engine: AuraEngine): (Int) -> Boolean = engine::mediaKey
