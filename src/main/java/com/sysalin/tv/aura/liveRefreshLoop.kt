package com.sysalin.tv.aura

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

// Refreshes live data while in the foreground, at most every two hours and
// no sooner than five minutes after the previous attempt; checks every 30 seconds.
internal suspend fun liveRefreshLoop(repo: AuraRepository) {
  while (true) {
    // A recent attempt blocks a refresh even when the last success is stale.
    if (PlaybackVisibility.foreground &&
      System.currentTimeMillis() - repo.lastRefresh >= 7200000L &&
      System.currentTimeMillis() - repo.lastRefreshAttempt >= 300000L
    ) {
      try {
        repo.refreshLive()
      } catch (e: CancellationException) {
        // Rethrown so cancelling the loop stops it instead of being swallowed.
        throw e
      } catch (e: Exception) {
        // a failed refresh is retried on a later check
      }
    }
    delay(30000L)
  }
}
