/*
 * Loads trend rows for a window, falling back to the cached copy, or an empty list, when the fetch
 * fails but isn't cancelled.
 */
package com.sysalin.tv.aura

import android.content.Context

import java.util.concurrent.CancellationException

import org.json.JSONObject

internal suspend fun trendRows(context: Context, window: String): List<JSONObject> =
    try {
        PublicTrends.get(context, window).rows
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        PublicTrends.cached(context, window)?.rows.orEmpty()
    }
