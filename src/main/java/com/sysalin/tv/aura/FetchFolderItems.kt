/*
 * Fetches one folder's live catalog with the session credentials and gives rows that have a blank
 * category the folder's id.
 */
package com.sysalin.tv.aura

import java.util.concurrent.CancellationException

internal suspend fun AuraRepository.fetchFolderItems(folder: AuraCatalog.Category): List<AuraCatalog.Item>? =
        // null marks a failed scan; a blank folder is just empty.
        try {
            AuraApiClient.catalog(
                session.service,
                session.user,
                session.password,
                "live",
                folder.id,
            ).map {
                // Such rows are rebuilt with every other field copied as is; only the category is
                // replaced.
                if (it.category.isBlank()) {
                    // Rows without a category take the folder's id.
                    AuraCatalog.Item(
                        it.id,
                        it.title,
                        it.art,
                        it.extension,
                        folder.id,
                        it.type,
                        it.added,
                        it.seriesId,
                        it.season,
                        it.epgId,
                        it.tmdbId,
                        it.rating,
                    )
                } else {
                    it
                }
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown before the generic catch, so a cancelled coroutine stops
            // instead of being counted as a failed scan.
            throw cancelled
        } catch (_: Exception) {
            null
        }
