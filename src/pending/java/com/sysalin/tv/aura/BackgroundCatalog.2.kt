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

@Composable
fun BackgroundCredits(close: () -> Unit) {
    // The list starts empty and fills once countryPhotos finishes on the IO dispatcher, keeping
    // disk or network work off the main thread.
    val context = LocalContext.current; val photos by produceState(emptyList<CountryPhoto>()) { value = withContext(Dispatchers.IO) { countryPhotos(context) } }
    AuraAlertDialog(close, { TextButton(close, Modifier.auraFocusLight()) { Text(AuraLanguage.text("Cerrar")) } },
        title = { AuraDialogTitle(AuraLanguage.text("Fondos actuales")) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(AuraLanguage.text("Fotografías con autor y licencia · recorte y capa oscura de AURA."), fontSize = 12.sp)
            Text(AuraLanguage.text("Países/capitales: mledoze/countries · ODbL-1.0. Estadios: selección propia y Wikidata."), fontSize = 10.sp)
            // If no app can open the link, runCatching drops the failure silently.
            TextButton({ runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/mledoze/countries")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }, Modifier.auraFocusLight()) { Text(AuraLanguage.text("Datos de capitales")) }
            // Keys are photo URLs, so each URL in the list must be unique; a repeated key makes
            // the lazy list throw. Height is capped at 320dp so long lists scroll inside the
            // dialog.
            AuraLazyColumn(modifier = Modifier.heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { items(photos, key = { it.url }) { Column { TextButton(PhotoSourceClickAction(this, context, it), Modifier.auraFocusLight()) { Text(AuraLanguage.text("Ver fuente")) } } } }
        } })
}
