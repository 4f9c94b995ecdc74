package com.sysalin.tv.aura

import java.util.concurrent.CancellationException

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Validates the account; a rejected account stops playback and signs out with the reason shown.
internal suspend fun validateAccountLogin(
  engine: AuraEngine,
  account: AuraSession,
  loginMessage: MutableState<String>,
  session: MutableState<AuraSession?>,
) {
  try {
    withContext(Dispatchers.IO) {
      AuraCatalog.validateAccount(account.request())
    }
  } catch (e: CancellationException) {
    // Rethrown so cancellation never reaches the handlers below.
    throw e
  } catch (e: IllegalArgumentException) {
    // Only IllegalArgumentException counts as a rejection. Playback stops before the session is
    // cleared.
    engine.stop()
    loginMessage.value = e.message ?: ""
    session.value = null
  } catch (e: Exception) {
    // other failures keep the current session
  }
}
