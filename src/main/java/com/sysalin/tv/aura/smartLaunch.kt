package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

// Consumes a pending smart launch and plays it if it belongs to the active account.
internal fun consumeSmartLaunch(
  account: AuraSession,
  engine: AuraEngine,
  smartLaunch: MutableState<SmartTarget?>,
  route: MutableState<String>,
) {
  val target = smartLaunch.value
  if (target != null) {
    // Cleared before the account check, so a mismatched target is dropped, not kept.
    smartLaunch.value = null
    if (target.session === account) {
      route.value = "TV en vivo"
      engine.playSmart(target.item, target.channels)
    }
  }
}
