package com.sysalin.tv.aura

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The sign-in screen: service, user and password through LoginConnectAction, or an activation
 * code through CodeLogin. [message] is the reason of the last sign-out, shown until the next try.
 */
@Composable
fun AuraLogin(secure: SecureLogin, message: String = "", service: Int = AuraServices.visibleIds()[0], connect: (AuraSession) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val serviceState = remember { mutableIntStateOf(service) }
    val user = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val showPassword = remember { mutableStateOf(false) }
    val rememberAccount = remember { mutableStateOf(true) }
    val error = remember(message) { mutableStateOf(message) }
    val busy = remember { mutableStateOf(false) }
    val byCode = remember { mutableStateOf(false) }
    val first = remember { FocusRequester() }
    val byCodeFocus = remember { FocusRequester() }
    val focus = LocalFocusManager.current
    // A single-line field moves focus on ↑/↓ of the remote instead of moving its cursor.
    val rows = Modifier.fillMaxWidth().onPreviewKeyEvent {
        val up = it.key == Key.DirectionUp
        (up || it.key == Key.DirectionDown) && (it.type != KeyEventType.KeyDown || focus.moveFocus(if (up) FocusDirection.Up else FocusDirection.Down) || true)
    }
    // "Usar código" takes the focus for the code form (the text button that opens it goes away), the user field for the other.
    LaunchedEffect(byCode.value) { runCatching { (if (byCode.value) byCodeFocus else first).requestFocus() } }
    Box(Modifier.fillMaxSize().background(Ink)) {
        AuraBrandBackdrop()
        Row(Modifier.fillMaxSize().padding(horizontal = 56.dp, vertical = 32.dp), Arrangement.spacedBy(48.dp), Alignment.CenterVertically) {
            Column(Modifier.weight(1f), Arrangement.spacedBy(10.dp)) {
                AuraWordmark(180)
                Txt("BIENVENIDO A AURA", 30, Gold, bold = true)
                Txt("Conecta tu cuenta", 22)
                Txt("Elige tu servicio e ingresa tus datos", 13, Muted)
            }
            Column(Modifier.width(400.dp).glass().padding(20.dp), Arrangement.spacedBy(10.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Chip("Usar usuario", !byCode.value) { byCode.value = false }
                    Chip("Usar código", byCode.value, Modifier.focusRequester(byCodeFocus)) { byCode.value = true }
                }
                if (byCode.value) {
                    CodeLogin(secure, connect)
                    return@Column
                }
                Txt("Selecciona tu servicio", 12, Muted)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AuraServices.visibleIds().forEach { id ->
                        Chip(AuraServices.name(id), serviceState.intValue == id) { serviceState.intValue = id }
                    }
                }
                OutlinedTextField(user.value, { user.value = it }, rows.focusRequester(first), enabled = !busy.value, singleLine = true,
                    label = ComposableSingletonsAuraActivity.userLabel)
                OutlinedTextField(password.value, { password.value = it }, rows, enabled = !busy.value, singleLine = true,
                    label = ComposableSingletonsAuraActivity.passwordLabel,
                    visualTransformation = if (showPassword.value) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = { IconButton({ showPassword.value = !showPassword.value }) { AuraPasswordEye(showPassword.value) } })
                AuraToggle("Recordar mi cuenta", rememberAccount.value) { rememberAccount.value = it }
                // Stays enabled while busy so that it keeps the focus; a second press does nothing.
                Chip(if (busy.value) "Conectando…" else "Ingresar") {
                    if (busy.value) return@Chip
                    busy.value = true; error.value = ""
                    val action = LoginConnectAction(context, connect, serviceState, user, password, secure, rememberAccount, error, busy)
                    scope.launch { action() }
                }
                if (error.value.isNotBlank()) Txt(error.value, 12, Gold)
                TextButton({ byCode.value = true }, content = ComposableSingletonsAuraActivity.helpLabel)
            }
        }
    }
}

/** At start: opens the stored account straight away; the root's re-check (validateAccountLogin) follows. */
internal suspend fun openStoredAccount(secure: SecureLogin, session: MutableState<AuraSession?>) {
    val row = withContext(Dispatchers.IO) { credentials(secure) }
    if (row.has("user")) session.value = AuraSession(row.getInt("service"), row.getString("user"), row.getString("password"))
}
