package com.sysalin.tv.aura

import kotlinx.coroutines.delay

// Saves the engine state every 10 seconds until cancelled.
internal suspend fun AuraEngine.autoSave() { while (true) { delay(10000); save() } }
