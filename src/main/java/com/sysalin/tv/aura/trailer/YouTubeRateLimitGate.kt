package com.sysalin.tv.aura.trailer

/**
 * A cooldown gate that backs off after YouTube rate-limits a request, with a window that
 * doubles on each consecutive rate limit up to a maximum.
 */
class YouTubeRateLimitGate(private val now: () -> Long = System::currentTimeMillis) {
    /**
     * Zero means unblocked, since any real clock reading is later.
     */
    private var blockedUntil = 0L
    private var strikes = 0

    @Synchronized
    fun isBlocked(): Boolean = now() < blockedUntil

    /** Milliseconds remaining in the current backoff window. */
    @Synchronized
    fun remainingMs(): Long = (blockedUntil - now()).coerceAtLeast(0)

    /** Rate limited: double the backoff and block further calls until it elapses. */
    @Synchronized
    fun onRateLimited(): Long {
        // Strikes 0..4 give 1, 2, 4, 8 and 16 minutes, and 16 is capped to 15. Capping the shift
        // keeps it from overflowing as strikes grow.
        val cooldown = (BASE_COOLDOWN_MS shl strikes.coerceAtMost(MAX_DOUBLINGS))
            .coerceAtMost(MAX_COOLDOWN_MS)
        // Only onSuccess resets strikes, so repeated limits stay at the maximum.
        strikes++
        blockedUntil = now() + cooldown
        return cooldown
    }

    /** A call succeeded, so clear the backoff. */
    @Synchronized
    fun onSuccess() {
        strikes = 0
        blockedUntil = 0L
    }

    companion object {
        const val BASE_COOLDOWN_MS = 60_000L
        const val MAX_COOLDOWN_MS = 15 * 60_000L
        private const val MAX_DOUBLINGS = 4
    }
}
