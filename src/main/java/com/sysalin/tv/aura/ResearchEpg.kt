/*
 * Loads a bundled JSON asset picked by service and item on the IO dispatcher, and has
 * ResearchEpgPolicy turn it into rows.
 */
package com.sysalin.tv.aura

import android.content.Context
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class ResearchEpg(private val context: Context, private val service: Int) {
    suspend fun rows(item: AuraCatalog.Item): List<JSONObject> = withContext(Dispatchers.IO) {
        // A missing or unreadable asset (IOException) or malformed JSON (JSONException) gives an
        // empty list instead of an error, so callers cannot tell it apart from no rows.
        try {
            context.assets.open("research-epg/" + ResearchEpgPolicy.key(service, item.id, item.title) + ".json").use { input ->
                val text = BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { it.readText() }
                ResearchEpgPolicy.rows(JSONObject(text), service, item.id, item.title)
            }
        } catch (_: IOException) { emptyList() } catch (_: JSONException) { emptyList() }
    }
}
