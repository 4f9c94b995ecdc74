/*
 * Fetches one channel's program rows from an external XMLTV guide, with caching in memory and on
 * disk. The guide is picked by the key before "::" in the target. A download or parse happens only
 * when the memory copy is older than six hours or a refresh is forced, and repeat attempts within
 * a minute are held back. The mutex serializes whole calls, and a separate parse lock guards each
 * parse. A failed refresh falls back to the last saved gzip file.
 */
package com.sysalin.tv.aura

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.zip.GZIPInputStream
import com.sysalin.tv.aura.ExternalEpg.Companion.extraGate
import com.sysalin.tv.aura.ExternalEpg.Companion.parseGate
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal suspend fun ExternalEpg.extraRows(target: String, force: Boolean): List<JSONObject> = extraGate.withLock { //descarga y parseo de una guía (una a la vez)
    // Example: "ref-mx::Canal 5" gives key "ref-mx", country "mx" and program "Canal 5". A target
    // without "::" gives a blank program and returns empty.
    val key = target.substringBefore("::")  // "extra-free"/"extra-local"/"share-XX1" = archivos globales; ref-<pais> o país solo = guía IPTV-EPG
    val program = target.substringAfter("::", "")
    val country = key.removePrefix("ref-")       //país de la guía IPTV-EPG
    val now = System.currentTimeMillis()
    if (program.isBlank()) return@withLock emptyList()
    // 21,600,000 ms is six hours. A fresh memory copy answers directly unless force is set.
    extra[key]?.let { (ts, g) -> if (!force && now - ts < 21_600_000L) return@withLock g.programs[program] ?: emptyList() }
    // Within 60 s of the last attempt, whatever is in memory is served, even if it is old or
    // absent.
    if (!force) { val at = extraAttempts[key] ?: 0L; if (now - at < 60_000L) return@withLock extra[key]?.second?.programs?.get(program) ?: emptyList() }  //backoff tras fallo
    // The attempt is stamped before any work, so an unknown key or a failed download is also held
    // back for a minute.
    extraAttempts[key] = now
    val shareCountries = setOf("AR1", "AU1", "CA2", "CL1", "CO1", "DE1", "EC1", "ES1", "FR1", "IN1", "IT1", "MX1", "NL1", "PE1", "PT1", "UK1", "US2", "US_SPORTS1", "US_LOCALS1", "SV1", "UY1") //códigos de EPGShare01
    val url = when {
        key.startsWith("share-") && key.removePrefix("share-") in shareCountries -> "https://epgshare01.online/epgshare01/epg_ripper_${key.removePrefix("share-")}.xml.gz"
        key == "extra-free" -> "https://raw.githubusercontent.com/example-user/EPGTalk/master/FreeTV_guide.xml.gz"   //EPGTalk Free TV
        key == "extra-local" -> "https://raw.githubusercontent.com/example-user/EPGTalk/master/US_local_guide.xml.gz"   //EPGTalk US Local
        country in setOf("mx", "do", "cr", "gt", "hn", "sv", "ni", "pa", "py", "ve", "bo", "br", "es") -> "https://iptv-epg.org/files/epg-$country.xml.gz"
        else -> return@withLock emptyList()  //país sin guía descargable
    }
    // Each key has its own cache file, so different guides never overwrite each other.
    val gz = File(context.cacheDir, "epg-extra-$key.gz")
    var stale = false
    val guide = try {
        // A file on disk younger than six hours is parsed instead of downloaded, for example after
        // the memory entry is lost.
        if (!force && gz.exists() && now - gz.lastModified() <= 21_600_000L) {
            parseGate.withLock { FileInputStream(gz).use { file -> GZIPInputStream(file).use { XmlTvGuide.read(it, now / 1000) } } }
        } else { //descarga acotada (tope de bytes + .part + rename)
            val conn = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 8000; readTimeout = 15000 }
            val tmp = File(context.cacheDir, "epg-extra-$key.part")
            try {
                val ok = conn.responseCode == HttpURLConnection.HTTP_OK
                if (!ok) throw IOException("Guía no disponible")
                conn.inputStream.use { input ->
                    FileOutputStream(tmp).use { out ->
                        val buf = ByteArray(32768); var total = 0
                        while (true) {
                            // Checks for cancellation at each 32 KB chunk, so a cancelled caller
                            // stops a long download.
                            currentCoroutineContext().ensureActive()
                            val n = input.read(buf); if (n < 0) break
                            total += n
                            // The cap is 25,165,824 bytes, counted on the compressed stream.
                            if (total > 24 * 1024 * 1024) throw IOException("Guía demasiado grande")  //tope de tamaño
                            out.write(buf, 0, n)
                        }
                    }
                }
                // Parsing before the rename keeps a corrupt download from replacing the saved
                // file. The finally block removes the .part file whenever it was not renamed.
                parseGate.withLock { FileInputStream(tmp).use { file -> GZIPInputStream(file).use { XmlTvGuide.read(it, now / 1000) } } }.also { if (!tmp.renameTo(gz)) throw IOException("No se pudo guardar la guía") }
            } finally { conn.disconnect(); tmp.delete() }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it is not handled as a failed download.
        throw e
    } catch (e: Exception) { if (!gz.exists()) throw IOException("Sin guía guardada"); stale = true; parseGate.withLock { FileInputStream(gz).use { file -> GZIPInputStream(file).use { XmlTvGuide.read(it, minOf(now / 1000, gz.lastModified() / 1000)) } } } } //fallo: se usa la guía guardada
    // Tags each program object in place with a label for the guide it came from.
    guide.programs.values.flatten().forEach { //origen de cada programa
        it.put("_source", when { key.startsWith("share-") -> "EPGShare01 · ${key.removePrefix("share-")}"; key.startsWith("extra-") -> "EPGTalk · TV gratuita / locales"; else -> "IPTV-EPG.org · $country" })
    }
    //stale recibe TTL vencido para conservar backoff y reparar en la llamada siguiente.
    extra[key] = Pair(if (stale) now - 21_600_000L else now, guide)
    guide.programs[program] ?: emptyList()
}
