/*
 * Renders an activation screen where the user types an eight-digit code, redeems it through
 * CodeAccess, validates the resulting account, stores its credentials through SecureLogin and then
 * passes the session to connect. The busy flag disables the field and the button while a
 * redemption runs, and note holds the error shown under the button.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun CodeLogin(secure: SecureLogin, connect: (AuraSession) -> Unit) {
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Txt("Ingresa el código de activación de ocho dígitos que recibiste. Es de un solo uso y vincula esta app con tu cuenta.", size = 12)
        if (!CodeAccess.configured()) Txt("Tu administrador todavía debe activar el servicio de códigos. Puedes entrar con usuario y contraseña.", size = 12)
        // Non-digits are dropped and the text is cut to eight characters, so pasting "1234-5678-9"
        // leaves "12345678".
        GlassTextField(code.value, { code.value = it.filter(Char::isDigit).take(8) }, Modifier.fillMaxWidth(), enabled = !busy.value && CodeAccess.configured(), placeholder = { Txt("00000000", size = 12) }, numeric = true)
        Chip(if (busy.value) "Activando…" else "Entrar con código", enabled = !busy.value && code.value.length == 8 && CodeAccess.configured()) {
            busy.value = true; note.value = ""
            scope.launch {
                try {
                    val session = CodeAccess.redeem(code.value)
                    // The field is cleared right after a successful redeem, so a failure in the
                    // later validation does not leave the spent code ready to resubmit.
                    code.value = ""
                    withContext(Dispatchers.IO) {
                        // Credentials are saved only if validateAccount returns without throwing.
                        AuraCatalog.validateAccount(session.request())
                        secure.save(session.service, session.user, session.password)
                    }
                    connect(session)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that it is not shown to the user as a failed
                    // activation.
                    throw e
                } catch (e: Exception) {
                    // An IllegalArgumentException's own message is shown, and any other exception
                    // gets the generic text.
                    note.value = if (e is IllegalArgumentException) e.message.orEmpty() else "No pudimos activar la cuenta. Si el código ya se utilizó, solicita uno nuevo."
                } finally {
                    busy.value = false
                }
            }
        }
        if (note.value.isNotBlank()) Txt(note.value, size = 12)
    }
}
