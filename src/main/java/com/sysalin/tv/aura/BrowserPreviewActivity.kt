/*
 * Declares a composition local holding a Boolean callback; without a provider the callback does
 * nothing.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.staticCompositionLocalOf

val LocalBrowserPreviewActive = staticCompositionLocalOf<(Boolean) -> Unit> { {} }
