/*
 * Builds the repository list with the given repo first and one repo per other saved session,
 * reading sessions on the IO dispatcher and reusing workspaces cached by service.
 */
package com.sysalin.tv.aura

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Mutates workspaces: when a cached workspace is missing or doesn't match its session, a new one
 * takes its key and the displaced repo is closed.
 */
internal suspend fun accountRepositories(
  repo: AuraRepository,
  account: AuraSession,
  secure: SecureLogin,
  workspaces: MutableMap<Int, AccountWorkspace>,
  context: Context,
): List<AuraRepository> =
  withContext(Dispatchers.IO) { savedSessions(account, secure) }.map { session ->
    workspaces[session.service]?.takeIf { it.matches(session) }?.repo
      ?: AccountWorkspace(context.applicationContext, session).also { next ->
        workspaces.put(session.service, next)?.repo?.close()
      }.repo
  }.let { listOf(repo) + it }
