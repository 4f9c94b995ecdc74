/*
 * Draws the settings screen. The section list on the left sets one string state, and the right
 * column composes only the cards of that section. Each card reads its current values from
 * AuraLibrary, AuraRepository or the device and writes a change back as soon as it is made. Some
 * cards load data asynchronously and keep flags that block repeat taps while that work runs: the
 * account card while it reads and saves, the cache card while it deletes, and the update card
 * while it checks and downloads. The update card offers its steps in order: check, then download,
 * then install.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The sections of "Ajustes", in the order of AuraLanguage.kt and AuraSection's glyphs. */
private val preferenceSections = listOf("Cuenta y listas", "Reproducción", "Imagen y sonido", "Apariencia", "Guía", "Almacenamiento", "Ayuda")

/** Folder types of the hidden-folder list, with the routes that show them. */
private val folderTypes = listOf("live" to "TV en vivo", "movies" to "Películas", "series" to "Series")

/**
 * The "Ajustes" route: the sections on the left (SectionItemContent), the chosen section's cards
 * on the right. Every option is one that the player, the catalog or the screens read back.
 */
@Composable
internal fun Preferences(library: AuraLibrary, engine: AuraEngine, repo: AuraRepository, lists: ListSwitch) {
    // Starts on the first section. The when below has no else branch, so a value that matches none
    // of its strings leaves the right column empty.
    val section = remember { mutableStateOf(preferenceSections.first()) }
    val credits = remember { mutableStateOf(false) }
    // Remembered without a key, so it is built once and keeps writing to the same section state.
    val sections = remember { SectionItemContent(preferenceSections, section) }
    Row(Modifier.fillMaxSize().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        Column(Modifier.width(240.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Txt("Personaliza tu experiencia", 12, Muted)
            AuraLazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items(preferenceSections.size) { sections(this, it) }
            }
        }
        // Each card is its own lazy item, and only the cards of the chosen section are composed.
        AuraLazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            when (section.value) {
                "Cuenta y listas" -> {
                    item { AccountPreferences(repo) }
                    item { AccountLists(lists, repo) }
                    item { ProfilePreferences(library, engine) }
                    item { FolderPreferences(repo) }
                }
                "Reproducción" -> {
                    item { PlaybackPreferences(library) }
                    // Shown only when a LocalSmartStore is provided. The engine's current item is
                    // passed only if its type is "live"; otherwise null is passed.
                    item { LocalSmartStore.current?.let { SmartSwitchSettings(repo.session, library, it, engine.current?.takeIf { it.type == "live" }, LocalSmartSetup.current) } }
                }
                "Imagen y sonido" -> item { LanguagePreferences(library, engine) }
                "Apariencia" -> {
                    item(content = ComposableSingletonsAuraActivity.languageCard)
                    item(content = ComposableSingletonsAuraActivity.weatherItem)
                }
                "Guía" -> item { GuidePreferences(repo, library) }
                "Almacenamiento" -> {
                    item { CachePreferences() }
                    item { UpdatePreferences() }
                }
                "Ayuda" -> {
                    item(content = ComposableSingletonsAuraActivity.reportProblemItem)
                    item(content = ComposableSingletonsAuraActivity.metadataCard)
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            ComposableSingletonsAuraActivity.versionTitle()
                            // Sets the flag that shows BackgroundCredits below.
                            TextButton({ credits.value = true }, Modifier.auraFocusLight(), content = ComposableSingletonsAuraActivity.photoCreditsLabel)
                        }
                    }
                }
            }
        }
    }
    // Composed while credits is true. Its dismiss callback clears the flag, which removes it
    // again.
    if (credits.value) BackgroundCredits { credits.value = false }
}

/** "Recordar mi cuenta": on keeps this service's account stored, off removes it. */
@Composable
private fun AccountPreferences(repo: AuraRepository) {
    val context = LocalContext.current
    // Remembered without a key, so one SecureLogin serves this card for as long as it stays
    // composed.
    val secure = remember { SecureLogin(context) }
    val remembered = remember { mutableStateOf(false) }
    // Starts true so the toggle ignores taps until the LaunchedEffect has read whether a login is
    // stored. It becomes false only after that read.
    val saving = remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    // Keyed on repo, so a different repository reads the stored-login state again.
    LaunchedEffect(repo) {
        remembered.value = PreferencesHasSavedLogin(secure, repo)()
        saving.value = false
    }
    AuraSettingsCard("Tu cuenta", Modifier.fillMaxWidth()) {
        Txt(repo.session.user, 13, Muted, maxLines = 1)
        AuraToggle("Recordar mi cuenta", remembered.value) { enabled ->
            if (!saving.value) {
                saving.value = true
                scope.launch { savePreference(enabled, context, secure, repo, remembered, saving) }
            }
        }
        Txt("Guardado cifrado en este dispositivo.", 11, Muted)
    }
}

/**
 * The folders of each type with a switch each (CategoryItemContent); a change is saved at once
 * through AuraRepository.saveFolders, which republishes the loaded catalogs without them.
 */
@Composable
private fun FolderPreferences(repo: AuraRepository) {
    val type = remember { mutableStateOf(folderTypes.first().first) }
    val folders = remember { mutableStateOf(emptyList<AuraCatalog.Category>()) }
    // Holds one entry per folder type ("live", "movies", "series"), each seeded from
    // repo.hiddenChoices.
    val choices = remember { mutableStateOf(folderTypes.associate { (kind, _) -> kind to repo.hiddenChoices(kind) }) }
    // Holds the choices as last persisted. It starts equal to choices, so the first run of the
    // save effect writes nothing.
    val saved = remember { mutableStateOf(choices.value) }
    val message = remember { mutableStateOf("") }
    // A new type clears the list and shows "Cargando…" until allFolders returns.
    // CancellationException is rethrown, so a load cancelled by another type change ends without
    // the error text. Any other exception leaves the list empty and shows the retry message.
    LaunchedEffect(type.value) {
        folders.value = emptyList()
        message.value = "Cargando…"
        try {
            folders.value = repo.allFolders(type.value)
            message.value = ""
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            message.value = "No pudimos cargar una parte del catálogo. Puedes reintentar."
        }
    }
    // Reruns whenever choices gets a new value. It saves only when that value differs from saved,
    // then records it, so assigning an equal map writes nothing.
    LaunchedEffect(choices.value) {
        if (choices.value != saved.value) {
            repo.saveFolders(choices.value)
            saved.value = choices.value
        }
    }
    AuraSettingsCard("Listas y catálogo", Modifier.fillMaxWidth()) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            folderTypes.forEach { (kind, label) -> Chip(label, type.value == kind) { type.value = kind } }
        }
        if (message.value.isNotBlank()) Txt(message.value, 11, Muted)
        // Rebuilt when the folders or the type change. The rows receive choices and message so
        // they can update them.
        val rows = remember(folders.value, type.value) { CategoryItemContent(folders.value, type.value, choices, message) }
        AuraLazyColumn(Modifier.heightIn(max = 360.dp)) {
            // Rows are keyed by folder id, so each row keeps its identity when the list changes.
            items(folders.value.size, key = { folders.value[it].id }) { rows(this, it) }
        }
    }
}

/** Playback options the engine and the trailer previews read from AuraLibrary. */
@Composable
private fun PlaybackPreferences(library: AuraLibrary) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        AuraSettingsCard("Modo de reproducción", Modifier.fillMaxWidth()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both chips show the one stableBuffer flag, so exactly one of them is selected at
                // a time.
                Chip("Rápido", !library.stableBuffer()) { library.setStableBuffer(false) }
                Chip("Estabilidad", library.stableBuffer()) { library.setStableBuffer(true) }
            }
            Txt("Se aplica al siguiente canal. Estabilidad usa más margen de búfer y puede tardar más en iniciar.", 11, Muted)
        }
        AuraSettingsCard("Siguiente episodio", Modifier.fillMaxWidth()) {
            AuraToggle("Siguiente episodio automático", library.autoNext()) { library.setAutoNext(it) }
            Txt("Continúa la serie al terminar cada episodio.", 11, Muted)
        }
        AuraSettingsCard("Tráiler", Modifier.fillMaxWidth()) {
            // Both trailer options default to "yes". Any other stored value counts as off.
            AuraToggle("Tráileres automáticos", library.option("auto_trailers", "yes") == "yes") {
                library.setOption("auto_trailers", if (it) "yes" else "no")
            }
            val sound = library.option("trailer_sound", "yes") == "yes"
            AuraToggle("Sonido", sound) { library.setOption("trailer_sound", if (it) "yes" else "no") }
            if (!sound) Txt("En silencio al abrir una película o serie.", 11, Muted)
        }
    }
}

/** Preferred audio and subtitle languages, which AuraEngine asks the player for. */
@Composable
private fun LanguagePreferences(library: AuraLibrary, engine: AuraEngine) {
    // Automático, with the empty code, is added only to the audio row. The subtitle row uses
    // "Desactivados" in its place.
    val languages = listOf("es" to "Español", "en" to "Inglés", "pt" to "Portugués", "fr" to "Francés")
    AuraSettingsCard("Audio y subtítulos", Modifier.fillMaxWidth()) {
        Txt("Idioma preferido", 12, bold = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            (languages + ("" to "Automático")).forEach { (code, name) ->
                Chip(name, library.audioLanguage() == code, onClick = audioPreferenceOption(engine, code))
            }
        }
        Txt("Subtítulos preferidos", 12, bold = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Selected when subtitles are disabled. A language chip is selected only when
            // subtitles are enabled and its code equals textLanguage().
            Chip("Desactivados", !library.subtitlesEnabled()) { engine.subtitlesOff() }
            languages.forEach { (code, name) ->
                Chip(name, library.subtitlesEnabled() && library.textLanguage() == code) { library.setTextLanguage(code, true) }
            }
        }
        Txt("El idioma y los subtítulos dependen de las pistas disponibles en cada señal.", 11, Muted)
    }
}

/** The cache's size and what CacheCleanupPolicy lets go; "Limpiar caché" deletes those files. */
@Composable
private fun CachePreferences() {
    val context = LocalContext.current
    // A value of -1 means the cache has not been measured yet, and the card shows "Calculando…".
    val total = remember { mutableLongStateOf(-1) }
    val eligible = remember { mutableStateOf(emptyList<File>()) }
    val status = remember { mutableStateOf("") }
    val pass = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Keyed on pass. Each cleanup increments pass, which measures the cache again so both totals
    // reflect what was deleted.
    LaunchedEffect(pass.intValue) {
        val root = context.cacheDir
        // The file walk runs on the IO dispatcher. Every file is then judged against the same now.
        val files = withContext(Dispatchers.IO) { root.walkTopDown().filter { it.isFile }.toList() }
        total.longValue = files.sumOf { it.length() }
        val now = System.currentTimeMillis()
        eligible.value = files.filter { CacheCleanupPolicy.eligible(root, it, now) }
    }
    AuraSettingsCard("Limpiar caché", Modifier.fillMaxWidth()) {
        if (total.longValue < 0) Txt("Calculando…", 12, Muted)
        else {
            Txt("Caché total · " + size(total.longValue), 12)
            Txt("Disponible para limpiar · " + size(eligible.value.sumOf { it.length() }), 12)
        }
        Chip("Limpiar caché") {
            // The status text doubles as the busy flag, so a second tap during a cleanup does
            // nothing.
            if (status.value == "Limpiando…") return@Chip
            status.value = "Limpiando…"
            scope.launch {
                // A file that no longer exists counts as done. all stops at the first file that
                // fails to delete, so later files are not tried in that pass.
                val done = withContext(Dispatchers.IO) { eligible.value.all { !it.exists() || it.delete() } }
                status.value = if (done) "" else "No se pudo completar la limpieza. Puedes reintentar."
                // Incremented on failure too, so the totals always show what is left after the
                // attempt.
                pass.intValue++
            }
        }
        if (status.value.isNotBlank()) Txt(status.value, 11, Muted)
        Txt("Se conservan fondos de países, estadios, películas y series, además de cuentas, favoritos y listas.", 11, Muted)
        Txt("Solo se eliminan logos antiguos y archivos temporales o instaladores antiguos que ya no estén en uso. Puede no haber archivos para limpiar.", 11, Muted)
    }
}

/**
 * Below 1 MiB the size is whole kilobytes, truncated: 1,048,575 bytes shows "1023 KB". From 1 MiB
 * up it has one decimal: 1,572,864 bytes shows "1.5 MB". format uses the default locale, so the
 * decimal separator may be a comma.
 */
private fun size(bytes: Long) = if (bytes < 1024 * 1024) "${bytes / 1024} KB" else "%.1f MB".format(bytes / 1048576.0)

/** "Actualizar AURA": the check, the verified download with its progress, and the install. */
@Composable
private fun UpdatePreferences() {
    val context = LocalContext.current
    val updater = remember { AuraUpdater(context) }
    val update = remember { mutableStateOf<UpdateInfo?>(null) }
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val progress = remember { mutableIntStateOf(-1) }
    val downloaded = remember { mutableStateOf<File?>(null) }
    val scope = rememberCoroutineScope()
    AuraSettingsCard("Actualizar AURA", Modifier.fillMaxWidth()) {
        // The description depends on whether UpdateChannel marks this package as a preview.
        Txt(
            if (UpdateChannel.forPackage(context.packageName).preview) "Busca nuevas versiones de la prueba y actualiza sin volver a Downloader."
            else "Busca, descarga e instala nuevas versiones desde Cloudflare.",
            11, Muted,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Chip(if (busy.value) "Comprobando…" else "Buscar actualización") {
                // A check is refused while another check is busy or once a download has started,
                // which progress >= 0 marks.
                if (busy.value || progress.intValue >= 0) return@Chip
                busy.value = true
                scope.launch { checkForUpdate(updater, update, status, busy) }
            }
            // "Descargar" appears only when an update is known and no file has been downloaded
            // yet.
            update.value?.takeIf { downloaded.value == null }?.let { available ->
                Chip("Descargar") {
                    if (progress.intValue >= 0) return@Chip
                    // Setting progress to 0 marks the download as started. That blocks repeat taps
                    // here and new checks, and shows "0%" below until downloadUpdate updates it.
                    progress.intValue = 0
                    scope.launch { downloadUpdate(updater, available, progress, downloaded, status) }
                }
            }
            // "Instalar actualización" appears only once downloaded holds a file, and installs
            // that file.
            downloaded.value?.let { file -> Chip("Instalar actualización") { updater.install(file) } }
        }
        // Progress is shown as a percentage only from the start of a download, while progress is 0
        // or more.
        if (progress.intValue >= 0) Txt("${progress.intValue}%", 12)
        if (status.value.isNotBlank()) Txt(status.value, 12)
        Txt("Android pedirá tu permiso para instalar una actualización.", 10, Muted)
    }
}
