/*
 * Bundles one account's library, repository and separate UI state holders, so each account keeps
 * its own screen state; search and favorites get distinct SearchUiState instances.
 */
package com.sysalin.tv.aura

import android.content.Context

/** Isolates mutable screen and repository state per account. */
internal class AccountWorkspace(context: Context, val account: AuraSession) {
    val library = AuraLibrary(context, account)
    val repo = AuraRepository(account, context)
    val homeUi = HomeUiState()
    val liveUi = LiveUiState()
    val arenaUi = ArenaUiState()
    val searchUi = SearchUiState()
    val favoritesUi = SearchUiState()
    val movies = CatalogUiState()
    val series = CatalogUiState()

    /**
     * Matches on service, user and password together.
     */
    fun matches(other: AuraSession) =
        account.service == other.service && account.user == other.user && account.password == other.password
}
