package com.sysalin.tv.aura

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AuraSession(val service: Int, val user: String, val password: String) {
    /**
     * Runs the client call on the IO dispatcher, off the caller's thread.
     */
    suspend fun request(action: String = "", key: String = "", value: String = ""): String = withContext(Dispatchers.IO) {
        AuraApiClient.request(service, user, password, action, key, value)
    }

    /** Checks the account before its workspace opens; a refused account throws. */
    suspend fun loadWorkspace() = checkAuraAccount(this)
}
