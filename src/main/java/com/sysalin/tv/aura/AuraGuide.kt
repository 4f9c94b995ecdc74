package com.sysalin.tv.aura

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** A guide row's text field, as EpgLabels shows it. */
internal fun epgText(row: JSONObject, field: String): String = EpgLabels.text(row, field)

/** A guide row's "EEE dd/MM HH:mm — HH:mm". */
internal fun guideTimeWindow(row: JSONObject): String = AuraEpg.time(row)

/** Assigns the guide [id] to the channel, drops the cached guides so the new one is read, and closes the list. */
internal fun assignEpgChoose(repo: AuraRepository, item: AuraCatalog.Item, close: () -> Unit, id: String) {
    repo.external.assign(item, id)
    repo.invalidateEpg()
    close()
}

/** The channel's guide rows: the cached ones at once, then the repository's lookup; empty on failure. */
@Composable
private fun channelGuide(repo: AuraRepository, item: AuraCatalog.Item?): Pair<Boolean, List<JSONObject>> {
    val rows = remember(item?.id) { mutableStateOf(item?.let { repo.cachedEpg(it) }) }
    LaunchedEffect(item?.id, repo.generation) {
        if (item == null) return@LaunchedEffect
        rows.value = try { repo.epg(item) } catch (e: CancellationException) { throw e } catch (_: Exception) { emptyList() }
    }
    return (rows.value == null) to rows.value.orEmpty()
}

/** The rows a guide shows: with "Rellenar huecos con guía genérica" on, the gaps (or the whole guide) filled once loaded. */
private fun guideRows(repo: AuraRepository, item: AuraCatalog.Item, loading: Boolean, rows: List<JSONObject>, now: Long): List<JSONObject> =
    EpgDisplay.rows(rows, item.id, item.title, now, !loading && repo.external.genericEnabled())

/** A line of the guide grid: the channel, what is on now and next; OK opens the channel. */
@Composable
internal fun GuideLine(repo: AuraRepository, item: AuraCatalog.Item, current: Boolean, onClick: () -> Unit) {
    val (loading, rows) = channelGuide(repo, item)
    val now = System.currentTimeMillis() / 1000
    val focused = remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().clip(Round)
            .background(if (focused.value) Color.White.copy(alpha = .16f) else Panel.copy(alpha = .72f))
            .onFocusChanged { focused.value = it.isFocused }
            .auraFocusLight()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Txt(LiveFolderPolicy.channel(item.title), 14, if (current) Gold else Color.White, Modifier.width(170.dp), bold = true, maxLines = 2)
        val upcoming = guideRows(repo, item, loading, rows, now).filter { EpgHistory.end(it) > now }.take(2)
        if (upcoming.isEmpty()) Txt(EpgDisplay.channelLabel(rows.ifEmpty { null }, now), 13, Muted, maxLines = 1)
        upcoming.forEach { row ->
            Column(Modifier.weight(1f)) {
                Txt(guideTimeWindow(row).substringAfter(' ').substringAfter(' '), 11, Gold, maxLines = 1)
                Txt(epgText(row, "title"), 13, maxLines = 1)
            }
        }
    }
}

/**
 * "Guía del canal" beside the live list: the focused (or playing) channel's current programme and
 * its guide, rows still to end first, the last archived ones when none is left; "Asignar guía EPG"
 * opens the list of the complementary guides' channels.
 */
@Composable
internal fun LiveChannelGuide(repo: AuraRepository, item: AuraCatalog.Item?, assign: MutableState<AuraCatalog.Item?>, modifier: Modifier) {
    // Focus that moves into the panel ("Asignar guía EPG") keeps the channel it shows, though the row it left no longer previews it.
    val held = remember { mutableStateOf<AuraCatalog.Item?>(null) }
    val channel = item ?: held.value
    val (loading, rows) = channelGuide(repo, channel)
    val now = System.currentTimeMillis() / 1000
    val shown = channel?.let { guideRows(repo, it, loading, rows.filter { row -> EpgHistory.end(row) > now }.ifEmpty { rows }, now) }.orEmpty()
    Column(modifier.onFocusChanged { held.value = if (it.hasFocus) channel else null }.focusGroup(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Txt("Guía del canal", 12, Gold, bold = true)
        if (channel == null) {
            Txt("La guía está disponible al ver un canal.", 12, Muted)
            return@Column
        }
        Txt(LiveFolderPolicy.channel(channel.title), 15, bold = true, maxLines = 1)
        Txt(if (loading) "Cargando guía…" else EpgDisplay.channelLabel(rows.ifEmpty { null }, now), 12, Muted, maxLines = 2)
        if (!loading && shown.isEmpty()) Txt("Este canal no tiene guía disponible.", 12, Muted)
        Chip("Asignar guía EPG", modifier = Modifier.fillMaxWidth()) { assign.value = channel }
        val content = remember(shown) { GuideButtonItemContent(shown) }
        AuraLazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(shown.size) { content(this, it) }
        }
    }
}

/**
 * "Asignar guía EPG": the complementary guides' channels that match the typed name; one chosen is kept for the channel.
 * It takes focus on "Cerrar" when it opens and the D-pad keeps it inside while open; closing hands it back (requestFocus).
 */
@Composable
internal fun AssignEpgPanel(repo: AuraRepository, item: AuraCatalog.Item, close: () -> Unit) {
    val query = remember { mutableStateOf(LiveFolderPolicy.channel(item.title)) }
    val channels = remember { mutableStateOf<List<Pair<String, String>>?>(null) }
    val matches = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    LaunchedEffect(Unit) {
        channels.value = try { assignEpgChannels(repo.external.guide()) } catch (e: CancellationException) { throw e } catch (_: Exception) { emptyList() }
    }
    LaunchedEffect(query.value, channels.value) { matches.value = filterAssignEpgChannels(query.value, channels.value.orEmpty()) }
    val closeFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) { withFrameNanos { }; runCatching { closeFocus.requestFocus() } }
    Box(Modifier.fillMaxSize().background(Ink.copy(alpha = .9f)).padding(24.dp).focusProperties { onExit = { if (requestedFocusDirection != FocusDirection.Enter) cancelFocusChange() } }.focusGroup()) {
        Column(Modifier.width(520.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Txt("Asignar guía EPG", 18, bold = true)
            Txt(LiveFolderPolicy.channel(item.title), 13, Muted)
            GlassTextField(query.value, { query.value = it }, Modifier.fillMaxWidth())
            if (channels.value == null) Txt("Cargando guía…", 12, Muted)
            else if (channels.value!!.isEmpty()) Txt("No se pudo cargar la lista de guías. Reintenta desde Ajustes.", 12, Muted)
            Chip("Cerrar", modifier = Modifier.focusRequester(closeFocus), onClick = close)
            val content = remember(matches.value) { AssignEpgItemContent(matches.value, repo, item, close) }
            AuraLazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items(matches.value.size) { content(this, it) }
            }
        }
    }
}

/**
 * "Guía" in Ajustes: the complementary (external) guides, approximate and generic guides, the guide
 * shared between services, and the full and quick updates with their progress.
 */
@Composable
internal fun GuidePreferences(repo: AuraRepository, library: AuraLibrary) {
    val external = repo.external
    val enabled = remember { mutableStateOf(external.enabled()) }
    val approximate = remember { mutableStateOf(external.approximateEnabled()) }
    val generic = remember { mutableStateOf(external.genericEnabled()) }
    val shared = remember { mutableStateOf(repo.sharedEpgEnabled()) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    AuraSettingsCard("Guía TV", Modifier.fillMaxWidth()) {
        Txt("Actualiza primero tus canales recientes y favoritos. Puedes volver a TV mientras termina; los demás canales cargan su guía cuando los abres.", 11, Muted)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Chip("Actualizar EPG rápido") {
                repo.updateRecentEpg((library.list("recent") + library.list("favorites")).filter { it.type == "live" })
            }
            Chip("Actualizar EPG") { repo.updateFullEpg() }
            if (repo.epgUpdating) Chip("Detener actualización") { repo.stopEpgUpdate() }
        }
        if (repo.epgUpdateMessage.isNotBlank()) Txt(repo.epgUpdateMessage, 12, Muted)
    }
    AuraSettingsCard("Guía complementaria", Modifier.fillMaxWidth()) {
        AuraToggle("Activar EPG complementario", enabled.value) { external.enable(it); enabled.value = it; repo.invalidateEpg() }
        AuraToggle("Permitir EPG aproximado", approximate.value) { external.allowApproximate(it); approximate.value = it; repo.invalidateEpg() }
        Txt("≈ indica una referencia aproximada. Puedes desactivarla o asignar otra guía por canal.", 11, Muted)
        AuraToggle("Rellenar huecos con guía genérica", generic.value) { external.enableGeneric(it); generic.value = it }
        AuraToggle("EPG compartido entre servicios · Respaldo de la guía propia · Fechas originales", shared.value) { repo.setSharedEpg(it); shared.value = it }
        Txt("Para corregir un canal: TV → elige el canal → Guía → Asignar guía EPG. No se envían tus accesos a la fuente complementaria.", 11, Muted)
    }
}
}
