package com.sysalin.tv.aura

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Part of a screen that shows the Smart Switch settings: the title, the
// mode chips, the cross-list switch and the backup status for a channel.
@Composable fun SmartSwitchSettings(session: AuraSession, library: AuraLibrary, store: SmartSwitchStore, item: AuraCatalog.Item?, setup: () -> Unit) {
    Column(glass(Modifier.fillMaxWidth()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Txt("AURA Smart Switch", 21, bold = true)
        Txt("Cambia a un respaldo confirmado si la señal falla tras intentar reconectarla.", 12)
        Row(verticalAlignment = Alignment.Top) {
            Txt("Activar AURA Smart Switch", modifier = Modifier.weight(1f))
            // An unset smart_enabled reads as "yes", so the feature starts on. Only the exact
            // string "yes" counts as on.
            Switch(checked = library.option("smart_enabled", "yes") == "yes", onCheckedChange = { library.setOption("smart_enabled", if (it) "yes" else "no") })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both chips read smart_mode with "auto" as the default, so an unset mode shows as
            // automatic. A stored value other than "auto" or "ask" leaves neither chip selected.
            Chip("Cambio automático", library.option("smart_mode", "auto") == "auto") { library.setOption("smart_mode", "auto") }
            Chip("Preguntarme antes", library.option("smart_mode", "auto") == "ask") { library.setOption("smart_mode", "ask") }
        }
        Row(verticalAlignment = Alignment.Top) {
            Txt("Usar la otra lista como respaldo", modifier = Modifier.weight(1f))
            // smart_cross follows the same rule: on when unset, off for any value other than
            // "yes".
            Switch(checked = library.option("smart_cross", "yes") == "yes", onCheckedChange = { library.setOption("smart_cross", if (it) "yes" else "no") })
        }
        if (item == null) {
            Txt("Abre un canal para configurar su respaldo.", 11)
        } else {
            Txt("Last channel: " + item.title, 12)
            // A null route means the channel has no confirmed backup.
            val route = store.route(session, item)
            Txt(route?.let { "Respaldo confirmado: " + it.optString("target_name") } ?: "Este canal no tiene un respaldo confirmado.", 11)
            Chip("Configurar respaldo de este canal", onClick = setup)
            // Removal is offered only when a route exists.
            if (route != null) Chip("Eliminar respaldo") { store.remove(session, item) }
        }
        Txt("Confirma la misma señal, país y programación. El cambio solo se ofrece si los accesos y la identidad del respaldo siguen vigentes.", 10)
    }
}
