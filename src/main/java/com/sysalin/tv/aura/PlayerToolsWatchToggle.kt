/*
 * Click handler that flips the given item's watched flag in the library.
 */
package com.sysalin.tv.aura

internal class PlayerToolsWatchToggle(
  private val library: AuraLibrary,
  private val item: AuraCatalog.Item
) : Function0<Unit> {
  override fun invoke() {
    library.toggleWatched(item)
  }
}
