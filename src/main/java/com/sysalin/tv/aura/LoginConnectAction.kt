/*
 * Performs a login attempt: it connects through UnifiedAuraLogin, then on the IO dispatcher saves
 * or removes the stored account as the remember switch says, clears the typed password and passes
 * the session to connect. Any failure other than cancellation ends up in errorState, and busyState
 * is cleared on every exit.
 */
package com.sysalin.tv.aura

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoginConnectAction(private val context: Context, private val connect: (AuraSession) -> Unit, private val serviceState: MutableIntState, private val userState: MutableState<String>, private val passwordState: MutableState<String>, private val secure: SecureLogin, private val rememberAccountState: MutableState<Boolean>, private val errorState: MutableState<String>, private val busyState: MutableState<Boolean>) {
    suspend operator fun invoke() {
        try {
            // Only the user name is trimmed; the password is sent exactly as typed.
            val session = UnifiedAuraLogin.connect(serviceState.intValue, userState.value.trim(), passwordState.value)
            try {
                withContext(Dispatchers.IO) {
                    if (rememberAccountState.value) {
                        secure.save(session.service, session.user, session.password)
                    } else {
                        secure.remove(session.service)
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // The login itself succeeded; only storing the account failed.
                Toast.makeText(
                    context,
                    "Entraste, pero no pudimos guardar la cuenta.",
                    Toast.LENGTH_LONG,
                ).show()
            }
            // This runs even when storing the account failed, so the field is emptied before
            // connect receives the session.
            passwordState.value = ""
            connect(session)
        } catch (error: CancellationException) {
            // Cancellation is rethrown instead of being reported as an error, and the finally
            // block still clears busyState.
            throw error
        } catch (error: Exception) {
            // The message of an IllegalArgumentException is shown as is, or empty if it has none;
            // any other error gets the generic network message.
            errorState.value = if (error is IllegalArgumentException) error.message.orEmpty() else "No pudimos conectar. Revisa tu conexión e intenta otra vez."
        } finally {
            busyState.value = false
        }
    }
}
