package com.sysalin.tv.aura

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The message is set on the main thread, whichever dispatcher the caller uses.
 */
internal suspend fun AuraRepository.updateEpgMessage(message: String) = withContext(Dispatchers.Main) {
    epgUpdateMessage = message
}
