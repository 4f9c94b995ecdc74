package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

/**
 * Saves the session's credentials when the account should be remembered, otherwise removes them.
 */
internal suspend fun auraLoginSaveAccount(
    secureLogin: SecureLogin,
    session: AuraSession,
    rememberAccount: MutableState<Boolean>,
) {
    // Turning remembering off deletes any credentials saved earlier for this service.
    if (rememberAccount.value) {
        secureLogin.save(session.service, session.user, session.password)
    } else {
        secureLogin.remove(session.service)
    }
}
