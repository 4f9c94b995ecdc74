/*
 * Validates the account by sending the session's request to the catalog.
 */
package com.sysalin.tv.aura

internal suspend fun checkAuraAccount(session: AuraSession) {
    AuraCatalog.validateAccount(session.request())
}
