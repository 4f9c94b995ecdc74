package com.sysalin.tv.aura

import androidx.compose.runtime.staticCompositionLocalOf

// Composition locals that hand the Smart Switch store and two callbacks down the UI tree.
internal val LocalSmartStore = staticCompositionLocalOf<SmartSwitchStore?> { null }

/** Provided by the host: invoked to report a problem. No-op by default. */
val LocalReportProblem = staticCompositionLocalOf<() -> Unit> { {} }

/** Provided by the host: invoked to set up Smart Switch. No-op by default. */
val LocalSmartSetup = staticCompositionLocalOf<() -> Unit> { {} }
