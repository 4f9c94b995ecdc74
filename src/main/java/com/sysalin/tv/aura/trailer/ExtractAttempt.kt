/*
 * Runs one guarded extraction of a YouTube URL into a TrailerPlaybackSource, returning null
 * instead of throwing for every handled failure. Before starting, it checks the extractor's shared
 * rateLimitGate; it reports any rate limit to that gate and clears the gate after a success. A
 * sign-in failure gets one retry with a fresh watch config. Ordinary coroutine cancellation is
 * rethrown so callers still stop.
 */
package com.sysalin.tv.aura.trailer

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException

internal class ExtractAttempt(
    private val youtubeUrl: String,
    private val extractor: InAppYouTubeExtractor,
    private val singleUrl: Boolean,
    private val maxVideoHeight: Int,
) {
    suspend fun run(): TrailerPlaybackSource? {
        if (youtubeUrl.isBlank()) return null
        if (extractor.rateLimitGate.isBlocked()) {
            Log.w(
                "InAppYouTubeExtractor",
                "YouTube is rate limiting, skipping extraction for another " +
                    "${extractor.rateLimitGate.remainingMs() / 1000}s: " +
                    extractor.summarizeUrl(youtubeUrl),
            )
            return null
        }
        Log.d(
            "InAppYouTubeExtractor",
            "Starting Kotlin extraction for ${extractor.summarizeUrl(youtubeUrl)}",
        )
        // The retry sits inside the outer try, so a second StaleConfigException lands in the stale
        // branch below.
        val result = try {
            try {
                extractor.attemptExtraction(youtubeUrl, false, singleUrl, maxVideoHeight)
            } catch (staleConfig: StaleConfigException) {
                // Every client asked to sign in, so retry the whole round with a fresh
                // watch config rather than giving up.
                Log.d("InAppYouTubeExtractor", "Every client asked to sign in, retrying with a fresh watch config")
                extractor.attemptExtraction(youtubeUrl, true, singleUrl, maxVideoHeight)
            }
        } catch (timeout: TimeoutCancellationException) {
            // This branch must come before CancellationException, which
            // TimeoutCancellationException extends, so a timeout yields null rather than
            // cancelling the caller.
            Log.w("InAppYouTubeExtractor", "Kotlin extractor timed out for $youtubeUrl")
            null
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancellation of the calling coroutine is not swallowed by the
            // general Exception branch.
            throw cancelled
        } catch (rateLimited: RateLimitedException) {
            // Tell the gate about the rate limit; it returns how long extraction is paused.
            val backoff = extractor.rateLimitGate.onRateLimited()
            // backoff is in milliseconds and is shown in whole seconds: 45000 becomes 45s, and
            // 1500 truncates to 1s.
            Log.w(
                "InAppYouTubeExtractor",
                "YouTube is rate limiting (${rateLimited.message}), pausing extraction for ${backoff / 1000}s",
            )
            null
        } catch (stale: StaleConfigException) {
            Log.w("InAppYouTubeExtractor", "Every client still asks to sign in with a fresh watch config for $youtubeUrl")
            null
        } catch (e: Exception) {
            Log.w("InAppYouTubeExtractor", "Kotlin extractor failed for $youtubeUrl: ${e.message}")
            null
        }

        if (result == null) {
            Log.w(
                "InAppYouTubeExtractor",
                "Kotlin extraction returned no playable source for ${extractor.summarizeUrl(youtubeUrl)}",
            )
        } else {
            // A success lets the gate stop holding back future calls.
            extractor.rateLimitGate.onSuccess()
            Log.d(
                "InAppYouTubeExtractor",
                "Kotlin extraction success for ${extractor.summarizeUrl(youtubeUrl)} " +
                    "(video=${extractor.summarizeUrl(result.videoUrl)}, " +
                    "audioPresent=${result.audioUrl?.isNotBlank() == true})",
            )
        }
        return result
    }
}
