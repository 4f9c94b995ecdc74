package com.sysalin.tv.aura

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay

internal suspend fun PlayerToolsReportPoller(
    scope: ProduceStateScope<String>,
    engine: AuraEngine,
) {
    // Refreshes the engine diagnostic once per second until cancelled.
    while (true) {
        // Set before the first delay, so the first diagnostic shows at once; cancellation arrives
        // at delay.
        scope.value = engine.diagnostic()
        delay(1000)
    }
}
