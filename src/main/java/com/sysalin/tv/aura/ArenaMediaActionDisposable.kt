/*
 * On disposal, sets the activity's mediaAction to a new ArenaMediaAction bound to the engine.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.DisposableEffectResult

internal class ArenaMediaActionDisposable(
  private val activity: AuraActivity,
  private val engine: AuraEngine,
) : DisposableEffectResult {
  public override fun dispose() {
    activity.mediaAction = ArenaMediaAction(engine)
  }
}
