package com.sysalin.tv.aura

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Panel de vista previa en vivo: muestra la señal del motor de la vista previa, o un
 * aviso si todavía no hay ninguno, y el servicio y título que se están reproduciendo.
 */
@Composable
private fun SmartPreviewPane(
    preview: SmartPreview,
    source: AuraSession, item: AuraCatalog.Item,
    selected: AuraCatalog.Item?,
    target: AuraSession?,
    modifier: Modifier,
    request: (Pair<AuraSession, AuraCatalog.Item>) -> Unit,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // Pivotar entre el canal original y el de respaldo, en vivo.
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top) {
            // The lambda is remembered on request, source and item, so Chip receives the same
            // onClick across recompositions until one of those changes.
            Chip("Ver original", onClick =
                remember(request, source, item) { { request(source to item) } })
            if (selected != null && target != null)
                // Shown only when both a selected item and a target session exist, since the pair
                // needs both non-null.
                Chip("Ver respaldo", onClick =
                    remember(target, request, selected) { { request(target to selected) } })
        }
        // weight(1f) gives the video box whatever height the chips and caption leave.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            val engine = preview.engine
            if (engine != null) {
                PlayerSurface(engine, false)
            } else {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Txt("Baja a un canal para ver su señal", 11)
                }
            }
        }
        // With no engine or no current item, the caption is left out entirely.
        preview.engine?.current?.let { now ->
            Txt("${AuraServices.name(preview.service)} · ${now.title}", 10,
                maxLines = 1)
        }
    }
}
