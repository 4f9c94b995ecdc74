/*
 * Loads every catalog type for search at the same time in the receiver scope, and suspends until
 * all of those loads end.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.globalSearchMessageLaunchAll(
    types: List<String>,
    repo: AuraRepository,
    message: MutableState<String>
) {
    types.map { type ->
        launch { globalSearchMessageLoader(repo, type, message) }
    }.joinAll()
}
