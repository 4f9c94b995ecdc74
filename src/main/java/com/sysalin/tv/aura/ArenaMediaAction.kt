/*
 * Function object that hands each key code to the engine's mediaKey.
 */
package com.sysalin.tv.aura

internal class ArenaMediaAction(
    private val engine: AuraEngine
) : (Int) -> Boolean {
    override fun invoke(keyCode: Int): Boolean = engine.mediaKey(keyCode)
}
