/*
 * Disposes an effect by removing the lifecycle observer, relocking adult access and stopping
 * playback when the current item needs that access.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Playback stops only if something is playing and AdultAccess.requires accepts it.
 */
internal class AuraLiveDisposeResult(
private val folderOwner: LifecycleOwner,
private val observer: LifecycleEventObserver,
private val engine: AuraEngine,
private val repository: AuraRepository) : DisposableEffectResult { override fun dispose() { folderOwner.lifecycle.removeObserver(observer); AdultAccess.lock(); engine.current?.takeIf { AdultAccess.requires(repository.session, it) }?.let { engine.stop() } } }
