package com.sysalin.tv.aura

import org.json.JSONObject

/**
 * Null when neither row exists; other services never fall back.
 */
private class ReadSecureRowTask(private val secure: SecureLogin, private val service: Int) {
    // Service 1 falls back to the row stored under service 3.
    suspend operator fun invoke(): JSONObject? = secure.read(service)
        ?: if (service == 1) secure.read(3) else null
}

suspend fun SecureLogin.loadAccountRow(service: Int): JSONObject? = ReadSecureRowTask(this, service)()
