/*
 * Exposes trailer key resolution as a suspending call delegating to TrailerResolver.
 */
package com.sysalin.tv.aura

import com.sysalin.tv.aura.trailer.TrailerPlaybackSource

suspend fun resolveTrailerSource(key: String): TrailerPlaybackSource? = TrailerResolver.resolve(key)
