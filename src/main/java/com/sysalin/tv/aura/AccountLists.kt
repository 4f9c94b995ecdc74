/*
 * Lets the settings screen switch between the stored account of each service, re-enter an
 * account's access and manage family profiles. ListSwitch holds the switching state that
 * AccountLists and AddAccount share: the SecureLogin store, the service to sign in to, the adding
 * flag and a busy flag. It launches openServiceSession with the shell state it needs. AccountLists
 * reads the stored rows on the IO dispatcher when its list opens, then either connects a stored
 * account or hands the service to ListSwitch.open. AddAccount shows the sign-in screen while
 * adding is true. ProfilePreferences lists the profiles and creates new ones while there are fewer
 * than six.
 */
package com.sysalin.tv.aura

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The shell's saved lists (one stored account per service): switching opens the other list's
 * workspace through openServiceSession; a service without a stored account opens the sign-in
 * screen for it ([adding], [addService]).
 */
internal class ListSwitch(
    private val activity: AuraActivity,
    private val workspaces: MutableMap<Int, AccountWorkspace>,
    private val engine: AuraEngine,
    private val history: NavigationHistory,
    private val detail: MutableState<AuraCatalog.Item?>,
    private val full: MutableState<Boolean>,
    private val route: MutableState<String>,
    private val mini: MutableState<Boolean>,
    private val session: MutableState<AuraSession?>,
) {
    /**
     * One store shared by the rows that AccountLists reads and by the sign-in screen in
     * AddAccount, so both work on the same saved accounts.
     */
    val secure = SecureLogin(activity)
    /**
     * Starts at the first visible service id, so visibleIds() must not be empty or this index
     * throws. The edit-access buttons overwrite it before the sign-in screen shows.
     */
    val addService = mutableIntStateOf(AuraServices.visibleIds()[0])
    val adding = mutableStateOf(false)
    /**
     * Set by open() and handed to openServiceSession. While it is true, AccountLists ignores taps
     * on the service chips and shows the connecting label.
     */
    val busy = mutableStateOf(false)

    /**
     * busy is set before the coroutine launches, so a second tap that arrives before the launch
     * runs is already refused by the check in AccountLists.
     */
    fun open(scope: CoroutineScope, service: Int) {
        busy.value = true
        scope.launch { openServiceSession(service, workspaces, engine, history, secure, activity, addService, adding, detail, full, route, mini, session, busy) }
    }

    /**
     * True only when a workspace exists for the account's service and that workspace matches this
     * account. A missing workspace yields null, which is not equal to true.
     */
    fun cached(account: AuraSession) = workspaces[account.service]?.matches(account) == true
}

/** "Listas": the stored account of each service, "Cambiar lista", "Actualizar listas" and the key-access rows. */
@Composable
internal fun AccountLists(lists: ListSwitch, repo: AuraRepository) {
    // Read on every recomposition, so the header line and the highlighted chip follow the
    // repository's current session.
    val account = repo.session
    val scope = rememberCoroutineScope()
    val expanded = remember { mutableStateOf(false) }
    // Stored rows keyed by service id. The map is empty until the first read finishes, so
    // meanwhile every chip shows no user and a tap goes to lists.open instead of connectSession.
    val rows = remember { mutableStateOf(emptyMap<Int, org.json.JSONObject>()) }
    val error = remember { mutableStateOf("") }
    val connecting = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val refreshed = remember { mutableStateOf("") }
    val changeFocus = remember { FocusRequester() }
    AuraSettingsCard("Listas", Modifier.fillMaxWidth()) {
        Txt(AuraServices.name(account.service) + " · " + account.user, 13, Muted, maxLines = 1)
        Chip("Cambiar lista", expanded.value, Modifier.focusRequester(changeFocus)) {
            expanded.value = !expanded.value
            // The rows are read again each time the list opens, away from the main thread, so an
            // account saved since the last read appears.
            if (expanded.value) scope.launch { rows.value = withContext(Dispatchers.IO) { readSecureRows(lists.secure) } }
        }
        if (expanded.value) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AuraServices.visibleIds().forEach { id ->
                val row = rows.value[id]
                val label = AuraServices.name(id) + (row?.let { " · " + it.optString("user") } ?: "")
                Chip(label, id == account.service) {
                    // Either flag blocks the tap, so a connect and an open never run at the same
                    // time from this card.
                    if (connecting.value || lists.busy.value) return@Chip
                    error.value = ""
                    // A service with no stored row is handed to ListSwitch.open rather than
                    // connected here.
                    if (row == null) return@Chip lists.open(scope, id)
                    connecting.value = true
                    scope.launch {
                        // connectSession receives the cached check, a way to open the service
                        // through ListSwitch and a callback that sets whether the list stays
                        // expanded. error and connecting are handed to it as well.
                        connectSession(id, row, lists::cached, { lists.open(scope, it.service) }, {
                            // The lists fold under the focused one, so focus goes back to "Cambiar lista" first.
                            if (!it) runCatching { changeFocus.requestFocus() }
                            expanded.value = it
                        }, error, connecting)
                    }
                }
            }
        }
        // One connecting label covers both a connectSession run here and an open run by
        // ListSwitch.
        if (connecting.value || lists.busy.value) ComposableSingletonsAuraActivity.connectingLabel()
        if (error.value.isNotBlank()) Txt(error.value, 12, Gold)
        Chip(if (refreshing.value) "Actualizando listas…" else "Actualizar listas") {
            // A tap while a refresh runs is ignored, so only one refreshPlaylists runs at a time.
            // refreshing is handed to it.
            if (refreshing.value) return@Chip
            refreshing.value = true
            scope.launch { refreshPlaylists(repo, refreshed, refreshing) }
        }
        // The message stays after the refresh ends, until refreshPlaylists writes a new one.
        if (refreshed.value.isNotBlank()) Txt(refreshed.value, 11, Muted)
        // Editing a list's access signs in again on that service.
        listOf(1 to ComposableSingletonsAuraActivity.editAuraAccessLabel, 0 to ComposableSingletonsAuraActivity.editAuraPlusAccessLabel).forEach { (id, text) ->
            TextButton({ lists.addService.intValue = id; lists.adding.value = true }, Modifier.auraFocusLight()) {
                ComposableSingletonsAuraActivity.smallAccessKeyIcon()
                text()
            }
        }
    }
}

/** The sign-in screen over the shell for the service being added or edited; BACK closes it. Focus stays inside it. */
@Composable
internal fun AddAccount(lists: ListSwitch, connect: (AuraSession) -> Unit) {
    // BACK only clears adding; the caller decides what shows once the screen is gone.
    BackHandler { lists.adding.value = false }
    // onExit cancels any focus move leaving the box, and focusGroup groups its children, so D-pad
    // moves cannot reach the shell behind the sign-in screen.
    Box(Modifier.fillMaxSize().background(Ink).focusProperties { onExit = { cancelFocusChange() } }.focusGroup()) {
        // The sign-in screen works on the same SecureLogin as the stored rows and on whichever
        // service addService holds when it composes.
        AuraLogin(lists.secure, service = lists.addService.intValue) { account ->
            lists.adding.value = false
            connect(account)
        }
    }
}

/** "Perfiles familiares": the account's profiles (ProfileListItem) and "Crear perfil". */
@Composable
internal fun ProfilePreferences(library: AuraLibrary, engine: AuraEngine) {
    // Text of the profile-name field; it is cleared after each create.
    val name = remember { mutableStateOf("") }
    // Read on each recomposition; the row builder below is rebuilt only when this list compares
    // unequal to the previous one.
    val profiles = library.profiles()
    // Playback stops first, so its progress is kept under the profile that was watching.
    val rows = remember(profiles) { ProfileListItem(profiles, library, engine::stop) }
    AuraSettingsCard("Perfiles familiares", Modifier.fillMaxWidth()) {
        AuraLazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are keyed by each profile's first element, so a row keeps its state when others
            // are added or removed. Duplicate keys would make the lazy row throw.
            items(profiles.size, key = { profiles[it].first }) { rows(this, it) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(name.value, { name.value = it }, Modifier.weight(1f), singleLine = true,
                label = { Text(AuraLanguage.text("Nombre del nuevo perfil")) })
            // Enabled only while there are fewer than six profiles. The name goes to addProfile as
            // typed, and the field clears afterwards.
            Chip("Crear perfil", enabled = profiles.size < 6) { library.addProfile(name.value); name.value = "" }
        }
        Txt("Cada perfil guarda sus favoritos, progreso, historial y preferencias en este dispositivo. No añade conexiones ni bloquea contenido por edad.", 11, Muted)
    }
}
