package com.sysalin.tv.aura

object UnifiedAuraLogin {
    /** Logs into one service and validates the account response. */
    suspend fun connect(service: Int, user: String, password: String): AuraSession {
        val session = AuraSession(service, user, password)
        // If validation throws, the session is dropped and the error reaches the caller.
        AuraCatalog.validateAccount(session.request())
        return session
    }
}
