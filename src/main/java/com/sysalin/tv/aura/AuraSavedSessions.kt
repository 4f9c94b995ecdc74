/*
 * Loads stored credentials for every known service except the current account's, and drops any
 * service that has nothing saved.
 */
package com.sysalin.tv.aura

internal fun savedSessions(account: AuraSession, secure: SecureLogin): List<AuraSession> =
  AuraServices.ids().filter { it != account.service }.mapNotNull { service ->
    secure.read(service)?.let {
      AuraSession(service, it.getString("user"), it.getString("password"))
    }
  }
