package com.sysalin.tv.aura

import androidx.compose.runtime.Composable

// Static language label; no language switching is offered.
@Composable
fun AuraLanguageSelector() {
  // The label is constant text, so it never follows the device locale.
  Txt("Español", 14)
}
