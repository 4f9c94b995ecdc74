/*
 * Validates a session's account by passing its request to AuraCatalog.
 */
package com.sysalin.tv.aura

internal suspend fun validateSessionAccount(session: AuraSession) {
    AuraCatalog.validateAccount(session.request())
}
