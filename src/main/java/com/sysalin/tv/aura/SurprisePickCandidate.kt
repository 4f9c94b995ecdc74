/*
 * Picks a surprise title by fetching details in parallel batches and testing them against the
 * genre, mood and duration choices held in Compose state.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

// Looks up details for a random sample of titles, three at a time, and returns the
// first one whose info matches the chosen genre, mood and duration.
internal suspend fun surprisePickerFilter(
    all: List<AuraCatalog.Item>,
    repo: AuraRepository,
    genreState: MutableState<String>,
    moodState: MutableState<String>,
    durationState: MutableState<String>,
): AuraCatalog.Item? {
    // Samples at most nine items, so a catalog of 20 gives 9 and a catalog of 4 gives all 4.
    val sample = withContext(Dispatchers.Default) { all.shuffled().take(9) }
    // Up to three batches run one after another, so a match in the first batch skips the later
    // lookups.
    for (batch in sample.chunked(3)) {
        // supervisorScope keeps one failed lookup from cancelling its siblings.
        val details = supervisorScope {
            batch.map { item ->
                async {
                    try {
                        item to repo.details(item).optJSONObject("info")
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (_: Exception) {
                        item to null
                    }
                }
            }.awaitAll()
        }
        // The first matching item in shuffled order wins.
        details.firstOrNull { candidate ->
            val info = candidate.second
            info != null &&
                DiscoveryPolicy.genre(
                    info.optString("genre"),
                    genreState.value,
                    moodState.value,
                ) &&
                DiscoveryPolicy.duration(
                    DiscoveryPolicy.minutes(info.optString("duration")),
                    durationState.value,
                )
        }?.let { return it.first }
    }
    // Reached only when no sampled item had info that passed both checks.
    return null
}
