/*
 * Applies the remember-account switch. When enabled, it stores the current session's service, user
 * and password; otherwise, it removes the stored entry for that service. saveEnabledPreference
 * builds it and runs it in one call.
 */
package com.sysalin.tv.aura

private class PreferencesRememberSave(private val enabled: Boolean, private val secure: SecureLogin, private val repo: AuraRepository) {
    suspend operator fun invoke() {
        if (enabled) {
            secure.save(repo.session.service, repo.session.user, repo.session.password)
        } else {
            secure.remove(repo.session.service)
        }
    }
}

/** The "Recordar mi cuenta" switch's save (savePreference), which is PreferencesRememberSave. */
suspend fun saveEnabledPreference(enabled: Boolean, secure: SecureLogin, repo: AuraRepository) =
    PreferencesRememberSave(enabled, secure, repo)()
