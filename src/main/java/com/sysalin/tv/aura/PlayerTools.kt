package com.sysalin.tv.aura

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import kotlinx.coroutines.delay

/** The player's tools, in the chrome's order: search while playing, the series' episodes, the channel's guide, diagnostics. */
internal val playerTools = listOf("Buscar", "Episodios", "Guía", "Diagnóstico")

/**
 * The tools sheet over the full player, open on [tool]: search the three catalogs while playing
 * (a series opens its episodes), the playing series' episodes with their watched marks, or the
 * engine's diagnostic once a second. [play] starts an item with its list.
 */
@Composable
internal fun PlayerToolsSheet(
    engine: AuraEngine,
    repo: AuraRepository,
    library: AuraLibrary,
    tool: MutableState<String>,
    play: (AuraCatalog.Item, List<AuraCatalog.Item>) -> Unit,
) = FeatureSheet(tool.value, { tool.value = "" }, true) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        playerTools.forEach { name -> Chip(name, tool.value == name) { tool.value = name } }
    }
    when (tool.value) {
        "Buscar" -> PlayerToolsSearch(repo, library, engine, play)
        "Episodios" -> {
            val episodes = engine.episodeItems
            if (episodes.isEmpty()) Txt("No hay episodios disponibles.", 12, Muted)
            val row = PlayerToolsEpisodeRow(episodes, library, engine.nextEpisode, engine, play, episodes)
            AuraLazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) { items(episodes.size) { row(this, it) } }
        }
        "Guía" -> {
            val channel = engine.current?.takeIf { it.type == "live" }
            val rows = produceState(emptyList<org.json.JSONObject>(), channel, repo.generation) {
                value = channel?.let { runCatching { repo.epg(it) }.getOrNull() }.orEmpty()
            }.value
            if (rows.isEmpty()) Txt(if (channel == null) "La guía está disponible al ver un canal." else "No hay guía disponible para esta señal", 12, Muted)
            val column = PlayerToolsEpgColumn(rows)
            AuraLazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) { items(rows.size) { column(this, it) } }
        }
        "Diagnóstico" -> {
            val report = produceState(engine.diagnostic(), engine) { PlayerToolsReportPoller(this, engine) }
            Txt("Diagnóstico de reproducción", 16, bold = true)
            Txt(report.value, 13)
            Txt("Datos medidos por el reproductor. No se muestran direcciones, contraseñas ni tokens.", 11, Muted)
            Chip("Reportar un problema", onClick = LocalReportProblem.current)
        }
    }
}

/** Search while playing: the hits of every loaded catalog, then the episodes of a chosen series. */
@Composable
private fun PlayerToolsSearch(
    repo: AuraRepository,
    library: AuraLibrary,
    engine: AuraEngine,
    play: (AuraCatalog.Item, List<AuraCatalog.Item>) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val parts = remember { mutableStateOf<Map<String, AuraRepository.CatalogLoadState>>(emptyMap()) }
    val error = remember { mutableStateOf("") }
    val query = remember { mutableStateOf("") }
    val hits = remember { mutableStateOf<List<AuraCatalog.Item>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val episodes = remember { mutableStateOf<List<AuraCatalog.Item>>(emptyList()) }
    LaunchedEffect(repo) {
        loadPlayerToolsCatalogs(repo, parts)
        loadPlayerToolsErrors(repo, error)
    }
    LaunchedEffect(query.value, parts.value) {
        hits.value = emptyList()
        if (query.value.isBlank()) return@LaunchedEffect
        delay(200)
        // The provider's own matching first, then titles found by their English edition.
        val found = PlayerToolsHitsCollector(this, parts, repo, query)
        hits.value = (found + findPlayerToolsHits(parts.value.values.flatMap { it.rows }, query)).distinctBy { it.type + it.id }
    }
    AuraSearchField(query.value, { query.value = it }, "Canales, películas o series", Modifier.fillMaxWidth())
    if (error.value.isNotBlank()) Txt(error.value, 11, Muted)
    if (busy.value) AuraLoading()
    val chip = PlayerToolsEpisodeChip(hits.value, scope, episodes, repo, play, busy, error)
    AuraLazyColumn(Modifier.heightIn(max = 180.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        items(hits.value.size) { chip(this, it) }
    }
    if (episodes.value.isNotEmpty()) {
        Txt("Episodios", 14, bold = true)
        val row = PlayerToolsEpisodeRow(episodes.value, library, null, engine, play, episodes.value)
        AuraLazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) { items(episodes.value.size) { row(this, it) } }
    }
}

/**
 * The track menu of [type] (audio or subtitles): the playing item's tracks; for audio, the
 * preferred language too; for subtitles, turning them off.
 */
@Composable
internal fun PlayerTrackMenu(engine: AuraEngine, library: AuraLibrary, type: MutableState<Int?>) {
    val audio = type.value == C.TRACK_TYPE_AUDIO
    FeatureSheet(if (audio) "Audio" else "Subtítulos", { type.value = null }, true) {
        engine.audioTrackCount()
        val note = remember { mutableStateOf("") }
        val groups = engine.player?.currentTracks?.groups.orEmpty().filter { it.type == type.value }
        var position = 0
        groups.forEach { group ->
            for (index in 0 until group.length) {
                val format = group.getTrackFormat(index)
                val label = AudioLabels.title(++position, format.language, format.label, format.channelCount, group.isTrackSupported(index))
                Chip(label, group.isTrackSelected(index)) { if (!engine.selectTrack(group, index)) note.value = "La pista cambió. Vuelve a abrir Audio y elige de nuevo." }
            }
        }
        if (note.value.isNotBlank()) Txt(note.value, 12, Muted)
        if (position == 0) Txt("No se recibieron pistas alternativas. Espera a que termine de cargar el video o prueba otro título.", 12, Muted)
        if (audio) {
            Txt("Idioma preferido", 12, bold = true)
            val languages = listOf("es" to "Español", "en" to "Inglés", "pt" to "Portugués", "fr" to "Francés", "" to "Automático")
            val chip = remember(engine) { AudioLanguageChipItem(languages, library, engine) }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { items(languages.size) { chip(this, it) } }
            Txt("Se usará cuando el proveedor incluya esa pista de audio.", 11, Muted)
            // A live channel's stream format (kept per channel): over HLS a muxed stream may give one audio track only.
            if (engine.current?.type == "live") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Chip("Señal HLS", engine.liveFormat() == "m3u8") { engine.setLiveFormat("m3u8") }
                    Chip("Señal TS", engine.liveFormat() == "ts") { engine.setLiveFormat("ts") }
                }
                Txt("Si este canal Dual solo entrega una pista en HLS, prueba TS y vuelve a abrir Audio. Solo se mostrarán los audios recibidos.", 11, Muted)
            }
        } else {
            Chip("Desactivados", !library.subtitlesEnabled()) { engine.subtitlesOff() }
        }
    }
}

/**
 * The player's options: what holding OK opens in the player ("Mantener OK · reproductor"), the
 * Smart Switch settings of the playing channel, and a problem report.
 */
@Composable
internal fun PlayerOptions(engine: AuraEngine, library: AuraLibrary, session: AuraSession, open: MutableState<Boolean>) =
    FeatureSheet("Opciones", { open.value = false }, true) {
        Txt("Mantener OK · reproductor", 12, bold = true)
        val choices = listOf("audio" to "Audio", "subtitles" to "Subtítulos")
        val choice = remember(library) { AudioListItem(choices, library) }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { items(choices.size) { choice(this, it) } }
        LocalSmartStore.current?.let { store ->
            val setup = LocalSmartSetup.current
            SmartSwitchSettings(session, library, store, engine.current?.takeIf { it.type == "live" }) { open.value = false; setup() }
        }
        Chip("Reportar un problema", onClick = LocalReportProblem.current)
    }

/** What holding OK opens in the full player: the track menu the "long_ok" option names. */
internal fun longOkTrackType(library: AuraLibrary) =
    if (library.option("long_ok", "audio") == "subtitles") C.TRACK_TYPE_TEXT else C.TRACK_TYPE_AUDIO
