package com.sysalin.tv.aura

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

// Links one trending row while holding a permit of the trend gate; any failure
// other than cancellation yields null.
internal suspend fun linkedItem(
    discovery: TmdbDiscovery,
    row: JSONObject?,
    index: TmdbCatalogIndex,
    media: String,
): AuraCatalog.Item? = try {
    discovery.trendWorkGate.withPermit {
        // A null row throws at the !! and is caught below, yielding null.
        discovery.linkTrend(row!!) { linkedWorker(index, it, media) }
    }
} catch (e: CancellationException) {
    // Rethrown so cancellation propagates instead of becoming null.
    throw e
} catch (e: Exception) {
    null
}
