/*
 * Loads country photo credits once from a bundled JSON asset, keeping only entries whose url is
 * https on an allowed host, and lists them in a dialog. rows caches its result in data under a
 * lock, so later callers get the same map without reading the asset again. The dialog calls rows
 * off the main thread and shows each photo's credits with a link to its source.
 */
package com.sysalin.tv.aura

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object BackgroundCatalog {
    @Volatile private var data: Map<String, CountryPhoto>? = null
    /**
     * Any failure, such as a missing asset or malformed JSON, yields an empty map. That empty map
     * is cached as well, so the read is not tried again.
     */
    @Synchronized fun rows(c: Context): Map<String, CountryPhoto> = data ?: runCatching {
        val o = JSONObject(c.assets.open("aura_backgrounds.json").bufferedReader().use { it.readText() })
        val hosts = listOf("upload.wikimedia.org", "thumb.wikimedia.org", "aura-preview.example")
        // Each top-level key is a code, and a value that is not a JSON object is dropped. Missing
        // text fields come back from optString as empty strings.
        o.keys().asSequence().mapNotNull { code ->
            val v = o.optJSONObject(code) ?: return@mapNotNull null
            val url = v.optString("url")
            val uri = Uri.parse(url)
            // The host must equal a listed name exactly, so a subdomain of one is refused.
            if (uri.scheme != "https" || uri.host !in hosts) return@mapNotNull null
            code to CountryPhoto(
                code,
                url,
                v.optString("article"),
                v.optString("author"),
                v.optString("license"),
                v.optString("source"),
                v.optString("licenseUrl"),
            )
        }.toMap()
    }.getOrDefault(emptyMap()).also { data = it }
    fun lookup(c: Context, key: String) = rows(c)[key]
}

@Composable
fun BackgroundCredits(close: () -> Unit) {
    // The list starts empty and fills once the catalog's photos are read on the IO dispatcher,
    // keeping disk or network work off the main thread.
    val context = LocalContext.current; val photos by produceState(emptyList<CountryPhoto>()) { value = withContext(Dispatchers.IO) { BackgroundCatalog.rows(context).values.toList() } }
    AuraAlertDialog(close, { TextButton(close, Modifier.auraFocusLight()) { Text(AuraLanguage.text("Cerrar")) } },
        title = { AuraDialogTitle(AuraLanguage.text("Fondos actuales")) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(AuraLanguage.text("Fotografías con autor y licencia · recorte y capa oscura de AURA."), fontSize = 12.sp)
            Text(AuraLanguage.text("Países/capitales: mledoze/countries · ODbL-1.0. Estadios: selección propia y Wikidata."), fontSize = 10.sp)
            // runCatching keeps the dialog alive if no activity can open the link.
            TextButton({ runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/mledoze/countries")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }, Modifier.auraFocusLight()) { Text(AuraLanguage.text("Datos de capitales")) }
            // Each row joins the non-blank article, author and license with " · ". A blank article
            // with author A and license L shows "A · L".
            AuraLazyColumn(modifier = Modifier.heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { items(photos, key = { it.url }) { Column { Text(listOf(it.article, it.author, it.license).filter(String::isNotBlank).joinToString(" · "), fontSize = 11.sp); TextButton(PhotoSourceClickAction(this, context, it), Modifier.auraFocusLight()) { Text(AuraLanguage.text("Ver fuente")) } } } }
        } })
}
