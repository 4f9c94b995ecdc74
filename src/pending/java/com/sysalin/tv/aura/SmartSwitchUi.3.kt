package com.sysalin.tv.aura

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key

// Passes the chosen source item and its dependencies to the setup content.
@Composable

fun SmartSwitchSetup(
    source: AuraSession,
    item: AuraCatalog.Item?,
    secure: SecureLogin,
    store: SmartSwitchStore,
    repo: AuraRepository,
    sourceEngine: AuraEngine,
    watch: (SmartTarget) -> Unit,
    close: () -> Unit,
) {
    // Setup state is reset whenever the source, the item or its guard changes
    key(source, item?.id, item?.let { SmartSwitchPolicy.guard(it) }) {
        // Anything remembered inside this call is discarded and rebuilt on a key change; a null
        // item keys on null id and guard.
        SmartSwitchSetupContent(source, item, secure, store, repo, sourceEngine, watch, close)
    }
}
