/*
 * Collects one catalog type's search stream until it completes, and each emitted list replaces
 * that type's entry in the shared map.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

internal suspend fun globalSearchStreamLoader(
    repo: AuraRepository,
    type: String,
    streams: MutableState<Map<String, AuraRepository.CatalogLoadState>>
) {
    repo.searchStream(type).collect(GlobalSearchStreamCollector(type, streams))
}
