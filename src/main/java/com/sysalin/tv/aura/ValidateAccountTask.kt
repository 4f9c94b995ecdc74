/*
 * Validates the account with a request built from the session.
 */
package com.sysalin.tv.aura

private class ValidateAccountTask(private val session: AuraSession) {
    suspend operator fun invoke() {
        AuraCatalog.validateAccount(session.request())
    }
}
