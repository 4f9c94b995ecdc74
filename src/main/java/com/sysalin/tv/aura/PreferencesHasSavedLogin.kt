/*
 * Reports whether stored login data exists for the current session's service.
 */
package com.sysalin.tv.aura

internal class PreferencesHasSavedLogin(private val secure: SecureLogin, private val repo: AuraRepository) {
    suspend operator fun invoke(): Boolean = secure.read(repo.session.service) != null
}
