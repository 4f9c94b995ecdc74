package com.sysalin.tv.aura

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The provider's own XMLTV guide (xmltv.php of the account's portal), read once per account and
 * kept for 6 hours; a failed read waits a minute before the next try.
 */
class ProviderXmlEpg(context: Context, private val session: AuraSession) {
    private val key = "${session.service}:${session.user}"

    /** The rows of the guide's channel [providerId], or of the one channel named [title]. */
    suspend fun rows(providerId: String, title: String): List<JSONObject> = withContext(Dispatchers.IO) {
        val guide = gate.withLock {
            val now = System.currentTimeMillis()
            val cached = guides[key]
            if (cached != null && now - cached.first < 21_600_000L) return@withLock cached.second
            if (now - (attempts[key] ?: 0L) < 60_000L) return@withLock cached?.second
            attempts[key] = now
            try {
                read(now).also { guides[key] = now to it }
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                cached?.second
            }
        }
        guide?.rowsFor(providerId, title).orEmpty().map { JSONObject(it.toString()).put("_source", "Proveedor · XMLTV") }
    }

    private fun read(now: Long): XmlTvGuide {
        val query = "username=${URLEncoder.encode(session.user, "UTF-8")}&password=${URLEncoder.encode(session.password, "UTF-8")}"
        val connection = URL("${AuraServices.base(session.service)}/xmltv.php?$query").openConnection() as HttpURLConnection
        connection.connectTimeout = 8_000
        connection.readTimeout = 15_000
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("La fuente EPG no respondió")
            return connection.inputStream.use { XmlTvGuide.read(it, now / 1000) }
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        val gate = Mutex()
        val guides = HashMap<String, Pair<Long, XmlTvGuide>>()
        val attempts = HashMap<String, Long>()
    }
}
