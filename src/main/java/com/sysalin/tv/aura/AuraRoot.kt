package com.sysalin.tv.aura

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.launch

/** The top menu's routes, in their order. */
val auraRoutes = listOf("Inicio", "TV en vivo", "Películas", "Series", "Deportes", "Buscar", "Mi lista", "Ajustes")

/**
 * What the root shows: the sign-in screen while [session] is null, else that account's shell. A
 * sign-in screen hands the session it opened to [connect]; a sign-out sets [session] to null and
 * may leave its reason in [loginMessage].
 */
class AuraRootState {
    val session = mutableStateOf<AuraSession?>(null)
    /** The shell's route; kept across a list switch, which opens the other list on "TV en vivo". */
    val route = mutableStateOf("Inicio")
    val loginMessage = mutableStateOf("")
    /** A Smart Switch target waiting for its account's shell, and the hops allowed across lists. */
    val smartLaunch = mutableStateOf<SmartTarget?>(null)
    val smartBudget = SmartSwitchPolicy.Budget()

    fun connect(account: AuraSession) {
        loginMessage.value = ""
        session.value = account
    }
}

/** The app's root: remote navigation for the window, then sign-in or the signed-in shell. */
@Composable
fun AuraRoot(activity: AuraActivity, root: AuraRootState = remember { AuraRootState() }) {
    // One workspace per service for the app's life, so going back to a list finds its pages as left.
    val workspaces = remember { mutableMapOf<Int, AccountWorkspace>() }
    DisposableEffect(Unit) { WorkspaceDisposer(workspaces) }
    val account = root.session.value ?: return AuraSignIn(activity, root)
    key(account) {
        val workspace = remember {
            workspaces[account.service]?.takeIf { it.matches(account) }
                ?: AccountWorkspace(activity, account).also { workspaces.put(account.service, it)?.repo?.close() }
        }
        AuraShell(activity, workspace, root, workspaces)
    }
}

/** The sign-in screen; at start a stored account opens straight away, without it. */
@Composable
private fun AuraSignIn(activity: AuraActivity, root: AuraRootState) {
    val secure = remember { SecureLogin(activity) }
    val starting = remember { mutableStateOf(true) }
    RemoteWindowNavigation()
    LaunchedEffect(Unit) { openStoredAccount(secure, root.session); starting.value = false }
    if (!starting.value) AuraLogin(secure, root.loginMessage.value, connect = root::connect)
}

/**
 * One account's shell: the top menu with the brand of the route, the route's page, the detail
 * and player slots over it, BACK along the route history and the exit question at the start.
 */
@Composable
private fun AuraShell(activity: AuraActivity, workspace: AccountWorkspace, root: AuraRootState, workspaces: MutableMap<Int, AccountWorkspace>) {
    val library = workspace.library
    val engine = remember { AuraEngine(activity, workspace.account, library) }
    val scope = rememberCoroutineScope()
    val route = root.route
    val history = remember { NavigationHistory() }
    val mini = remember { mutableStateOf(false) }
    val full = remember { mutableStateOf(false) }
    val fullSource = remember { mutableStateOf<ArenaSource?>(null) }
    val detail = remember { mutableStateOf<AuraCatalog.Item?>(null) }
    val exit = remember { mutableStateOf(false) }
    val focusMemory = remember { FocusMemory() }
    val detailFocus = remember { FocusMemory() }
    val topPulse = remember { mutableIntStateOf(0) }
    val navFocus = remember { auraRoutes.associateWith { FocusRequester() } }
    val homeEntry = remember { FocusRequester() }
    val pageFocus = remember { FocusRequester() }
    val shownProfile = remember { mutableStateOf(library.profileId) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val lists = remember { ListSwitch(activity, workspaces, engine, history, detail, full, route, mini, root.session) }
    // CH± page the lists, but change the channel in the full player.
    RemoteWindowNavigation(paging = !full.value)

    // CH± changes the channel of the account's player; leaving the screen stops it.
    DisposableEffect(engine) {
        activity.changeChannel = engine::channel
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) engine.stop() }
        lifecycle.addObserver(observer)
        AuraLifecycleDisposer(lifecycle, observer, engine, activity)
    }
    // Media keys go to the player; set again on each route, after a page's own handler is cleared.
    DisposableEffect(engine, route.value) {
        activity.mediaAction = auraMediaKey(engine)
        MediaActionDisposer(activity)
    }
    LaunchedEffect(Unit) { requestFocusAfterNavSwitch(navFocus, route) }
    // The portal re-checks the account; a refusal signs out with its reason.
    LaunchedEffect(engine) { validateAccountLogin(engine, workspace.account, root.loginMessage, root.session) }
    LaunchedEffect(route.value, full.value, mini.value) { StopIdleEngine(engine, route, full, mini)() }
    LaunchedEffect(workspace.repo) { liveRefreshLoop(workspace.repo) }
    LaunchedEffect(full.value) { if (!full.value) fullSource.value = null }
    LaunchedEffect(full.value, detail.value) { RestoreFocusWhenNotFull(focusMemory, full, detail, scope, detailFocus, route)() }
    LaunchedEffect(library.profileId) {
        AuraRootProfileSwitch(library, history, focusMemory, shownProfile, mini, detail, full, route, topPulse, navFocus)(this)
    }

    fun go(target: String) {
        if (target == route.value) return
        history.visit(route.value, target)
        focusMemory.last = null
        route.value = target
    }
    BackHandler(!exit.value) {
        when {
            full.value -> full.value = false
            detail.value != null -> detail.value = null
            else -> when (val back = history.backOrHome(route.value)) {
                null -> exit.value = true
                else -> {
                    route.value = back
                    scope.launch { resetFocusToRoute(focusMemory, navFocus, route) }
                }
            }
        }
    }

    // "Reportar un problema" (settings, player) reports what is playing with the engine's
    // diagnostic; reports left unsent are sent again when the shell starts.
    val reports = remember { SupportReports(activity) }
    val report = remember { mutableStateOf<ReportRequest?>(null) }
    LaunchedEffect(reports) { reports.flush() }
    val reportProblem = remember { { report.value = ReportRequest(workspace.account, engine.current, engine.diagnostic()) } }
    // Smart Switch: the backup routes, the setup sheet, and a target played on its own account.
    val secure = remember { SecureLogin(activity) }
    val smartStore = remember { SmartSwitchStore(activity) }
    val smartSetup = remember { mutableStateOf(false) }
    val smartLaunch: (SmartTarget) -> Unit = { found ->
        // A list opened before keeps its workspace's account, the one consumeSmartLaunch plays on.
        val target = workspaces[found.session.service]?.takeIf { it.matches(found.session) }?.let { found.copy(session = it.account) } ?: found
        root.smartLaunch.value = target
        if (target.session !== workspace.account) root.connect(target.session)
    }
    LaunchedEffect(root.smartLaunch.value) { consumeSmartLaunch(workspace.account, engine, root.smartLaunch, route) }

    // Holding OK on a title opens its options over any page: details, play, favourites, watched.
    val titleEnvironment = remember { TitleMenuEnvironment(library, ShowDetailsAction(focusMemory, engine, scope, library, workspace.repo, mini, full, detail), PlayTitleAction(engine, scope, mini, full, focusMemory, library, workspace.repo, detail)) }
    val open = remember { openItemHandler(focusMemory, engine, scope, library, workspace.repo, mini, full, detail) }
    CompositionLocalProvider(LocalReportProblem provides reportProblem, LocalTitleEnvironment provides titleEnvironment, LocalSmartStore provides smartStore, LocalSmartSetup provides { smartSetup.value = true }) { Box(Modifier.fillMaxSize().background(Ink)) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 14.dp)
                    .onKeyEvent(navigationKeyHandler(detailFocus, focusMemory, this, topPulse, detail, route, homeEntry))
                    // Focus that comes into the menu from elsewhere lands on the route's own chip, so only a
                    // move along the menu (or OK) changes the route.
                    .focusProperties { onEnter = { navFocus.getValue(route.value).requestFocus() } }.focusGroup(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SectionBrand(route.value)
                Box(Modifier.width(16.dp))
                auraRoutes.forEach { target ->
                    Chip(
                        target,
                        target == route.value,
                        Modifier.focusRequester(navFocus.getValue(target)).onFocusChanged { if (it.isFocused && !focusMemory.suspended) go(target) },
                    ) { go(target) }
                }
                // "Actualizar": channels and folders again, with the repository's notice. It stays enabled
                // while it runs (a second press returns at once: refreshLive refuses a second run), so focus stays on it; past
                // the last route it may reach into the row's end padding rather than wrap.
                Chip(if (workspace.repo.refreshing) "Actualizando…" else "Actualizar", modifier = Modifier.wrapContentWidth(Alignment.Start, unbounded = true)) {
                    scope.launch { refreshLiveAndNotify(workspace.repo, activity) }
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 32.dp).focusRequester(pageFocus).focusRestorer()) { TitleMenuHost {
                // One page per route; a route with no screen of its own shows its title.
                when (val page = route.value) {
                    "Inicio" -> AuraHome(workspace.repo, library, open, Modifier.focusRequester(homeEntry), focusMemory)
                    "Buscar" -> AuraSearch(workspace.searchUi, workspace.repo, library, open)
                    "Mi lista" -> AuraFavorites(workspace.favoritesUi, workspace.repo, library, open, focusMemory)
                    "TV en vivo" -> AuraLive(engine, workspace.repo, workspace.liveUi, library, mini, full, detail)
                    "Películas", "Series" -> key(page) { AuraCatalogPage(if (page == "Series") "series" else "movies", if (page == "Series") workspace.series else workspace.movies, workspace.repo, library, openItemHandler(focusMemory, engine, scope, library, workspace.repo, mini, full, detail), focusMemory) }
                    "Ajustes" -> Preferences(library, engine, workspace.repo, lists)
                    "Deportes" -> AuraArena(activity, engine, workspace.repo, library, workspace.arenaUi, mini, full, fullSource)
                    else -> RouteTitle(page)
                }
            } }
        }
        // Detail slot: the opened title's details.
        detail.value?.let { item ->
            // When the details close, focus goes back into the page (a catalog page's to its highlighted title).
            LaunchedEffect(Unit) { if (focusMemory.catalog == null) focusMemory.last = pageFocus }
            AuraTitleDetails(item, workspace.repo, library, engine, PlayTitleAction(engine, scope, mini, full, focusMemory, library, workspace.repo, detail), full, openItemHandler(focusMemory, engine, scope, library, workspace.repo, mini, full, detail), detailFocus) }
        // Mini and full player slots: the engine's picture.
        if (mini.value && !full.value) Box(Modifier.align(Alignment.BottomEnd).padding(24.dp).size(320.dp, 180.dp).background(Color.Black)) { PlayerSurface(engine, false) }
        // A signal of another account (Deportes) plays here on that account's engine; the movie-end screen is in the player's focus group.
        if (full.value) FullPlayer(activity, fullSource.value?.engine ?: engine, full, fullSource.value?.repo ?: workspace.repo) {
            MovieEndHost(engine, workspace.repo) { full.value = false; open(it) }
        }
        RestScene(activity, engine, full.value, library)
        report.value?.let { ReportConfirmation(it, reports) { report.value = null } }
        SmartSwitchHost(engine, workspace.account, library, smartStore, root.smartBudget, secure, smartLaunch)
        if (smartSetup.value) {
            SmartSwitchSetup(workspace.account, engine.current?.takeIf { it.type == "live" }, secure, smartStore, workspace.repo, engine, { smartSetup.value = false; smartLaunch(it) }) { smartSetup.value = false }
        }
        if (lists.adding.value) AddAccount(lists, root::connect)
        if (exit.value) {
            val close = { exit.value = false; scope.launch { ShellFocusRequester(navFocus.getValue(route.value))(this) }; Unit }
            AuraAlertDialog(
                onDismissRequest = close,
                confirmButton = { Chip("Salir", onClick = activity::finish) },
                dismissButton = { Chip("Cancelar", onClick = close) },
                title = ComposableSingletonsAuraActivity.exitTitle,
                text = ComposableSingletonsAuraActivity.exitText,
            )
        }
    } }
}

/** A page's title, shown for a route with no screen of its own. */
@Composable
private fun RouteTitle(title: String, modifier: Modifier = Modifier) {
    Txt(title, 28, bold = true, modifier = modifier.padding(top = 24.dp))
}
