/*
 * Fetches discovery candidates for a row and writes each progress message into stage for
 * observers.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun publicMovieCandidates(
    repository: AuraRepository,
    row: JSONObject,
    stage: MutableState<String>,
): List<AuraCatalog.Item> = repository.discovery.candidates(row) { message ->
    stage.value = message
}
