/*
 * Turns smartSwitchAllowed into a predicate over catalog items by fixing the library, store,
 * session and budget for every call.
 */
package com.sysalin.tv.aura

private class SmartSwitchHostAllowedFilter(
    private val library: AuraLibrary,
    private val store: SmartSwitchStore,
    private val session: AuraSession,
    private val budget: SmartSwitchPolicy.Budget
) : (AuraCatalog.Item) -> Boolean {
    override fun invoke(item: AuraCatalog.Item): Boolean =
        smartSwitchAllowed(library, store, session, budget, item)
}
