package com.sysalin.tv.aura

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Channel logos: the download, the decoded bitmaps by URL, and the logo catalog of the logo
 * service (EPG id → logo URL) that stands in for a provider logo that is dark or small.
 */
object ChannelArt {
    val cache = LruCache<String, Bitmap>(160)
    @Volatile private var logos: Map<String, String>? = null

    /** The body of a 200 answer, refused when it is larger than [maxBytes]. */
    fun fetch(url: String, maxBytes: Int = 1500000): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 5000
            connection.readTimeout = 10000
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${connection.responseCode}")
            val out = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(16384)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    if (out.size() > maxBytes) throw IOException("too large")
                }
            }
            return out.toByteArray()
        } finally {
            connection.disconnect()
        }
    }

    suspend fun decode(context: Context, url: String): Bitmap? = decodeChannelArt(context, url)

    /** Read once a process from the cached copy (a day old at most), else from the logo service. */
    @Synchronized fun catalog(context: Context): Map<String, String> = logos ?: run {
        val file = File(context.cacheDir, "channel-logos-v2.json")
        val text = if (file.exists() && System.currentTimeMillis() - file.lastModified() < 86400000L) file.readText()
        else runCatching { String(fetch("https://logo-service.example/channel-logos")).also { file.writeText(it) } }
            .getOrElse { if (file.exists()) file.readText() else "{}" }
        val o = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
        o.keys().asSequence().associateWith { o.optString(it) }.filterValues { it.startsWith("http") }
    }.also { logos = it }
}

/** A channel's logo, or its initials until one is decoded. */
@Composable
fun ChannelLogo(item: AuraCatalog.Item, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val art = produceState(ChannelArt.cache.get(item.art), item.art, item.epgId) {
        value = ChannelArt.cache.get(item.art)
        if (value == null) value = withContext(Dispatchers.IO) { loadChannelArt(context, item.art, item.epgId) }
    }.value
    Box(modifier, contentAlignment = Alignment.Center) {
        if (art != null) Image(art.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        else Txt(ChannelNames.initials(item.title), 12, Muted, bold = true, localizeNumbers = false)
    }
}
