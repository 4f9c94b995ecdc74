/*
 * Looks up a hand-assigned guide entry for a catalog item in a bundled JSON resource, but only for
 * services where AuraServices.bundledGuide allows it. The resource is parsed once and cached in
 * the companion object, shared by every instance. resolve runs on the IO dispatcher and returns
 * null on any miss or error.
 */
package com.sysalin.tv.aura

import android.content.Context
import com.sysalin.tv.R
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CuratedEpg(
    private val context: Context,
    private val service: Int,
) {
    suspend fun resolve(item: AuraCatalog.Item): JSONObject? = withContext(Dispatchers.IO) {
        if (!AuraServices.bundledGuide(service)) return@withContext null
        try {
            // The lock lets only one caller parse the resource; later calls reuse data.
            val root = synchronized(lock) {
                data ?: context.resources.openRawResource(R.raw.aura_epg_assignments).bufferedReader().use {
                    JSONObject(it.readText())
                }.also { data = it }
            }
            // The lookup path is services, then the service number as a string, then the item id.
            // Any missing level returns null.
            val entry = root.optJSONObject("services")
                ?.optJSONObject(service.toString())
                ?.optJSONObject(item.id)
                ?: return@withContext null
            // An entry only applies when its guard equals the SHA-256 hex of the item title
            val digest = MessageDigest.getInstance("SHA-256").digest(item.title.toByteArray())
                .joinToString("") { "%02x".format(it) }
            if (entry.optString("guard") != digest) return@withContext null
            // The category must match only when the entry has one.
            if (entry.has("category") && entry.optString("category") != item.category) return@withContext null
            entry
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        private val lock = Any()
        private var data: JSONObject? = null
    }
}
